package evlania;

// min(a,b,...) of one or more arguments, registered as "min" by AbstractSolver.
//
public class MinFunction extends MaxFunction {
	@Override
	protected double choose(double a, double b){
		return Math.min(a, b);
	}
}
