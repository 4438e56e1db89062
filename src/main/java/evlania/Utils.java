/*
 * Copies a set of Integers into an int array in the set's iteration order.
 */
package evlania;

import java.util.Set;

public class Utils {
	public static int[] toPrimitive(Set<Integer> ints){
		int[] out=new int[ints.size()];
		int i=0;
		for (Integer n:ints){
			out[i++]=n;
		}
		return out;
	}
}
