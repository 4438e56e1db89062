package evlania;

import java.util.Stack;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;

// max(a,b,...) of one or more arguments, registered as "max" by AbstractSolver.
//
public class MaxFunction extends PostfixMathCommand {

	public MaxFunction(){
		numberOfParameters=-1; // any number of arguments
	}
	@Override
	public boolean checkNumberOfParameters(int n){
		return n>=1;
	}
	// picks one of two values; MinFunction overrides it
	protected double choose(double a, double b){
		return Math.max(a, b);
	}
	@Override
	@SuppressWarnings({"rawtypes","unchecked"})
	public void run(Stack stack) throws ParseException {
		checkStack(stack);
		double result=((Number)stack.pop()).doubleValue();
		for (int i=1;i<curNumberOfParameters;i++){
			result=choose(result, ((Number)stack.pop()).doubleValue());
		}
		stack.push(Double.valueOf(result));
	}
}
