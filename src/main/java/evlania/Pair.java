/*
 * Two public mutable fields holding any pair of values.
 */
package evlania;

public class Pair<L,R> {
	public L left;
	public R right;

	public Pair(L left, R right){
		this.left=left;
		this.right=right;
	}
}
