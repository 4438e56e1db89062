/*
 * Holds a linear expression as a map from each variable to its coefficient, with the null key
 * CONST storing the constant term, which every constructor puts in. The static add, negate and
 * multiply change their operands' maps in place and return one of them, so an operand must not be
 * reused after being passed in. multiply accepts only products where one side is nothing but a
 * constant.
 */
package evlania;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.Variable;

public class LinearExpression {
	
	private HashMap<Variable,Double> map=new HashMap<Variable,Double>();
	static final Variable CONST  = null;
	
	LinearExpression(){ map.put(CONST,0.0); }
	LinearExpression(Variable v){ this(); map.put(v,1.0);  }
	LinearExpression(Double c){ map.put(CONST, c); }
	
	/**
	 * Merges the smaller map into the larger one and returns the larger, which is the operand that
	 * gets changed.
	 */
	public static LinearExpression add(LinearExpression p, LinearExpression q){
		// combine the polynomial q into p:
		if (p.map.size()<q.map.size()){
			LinearExpression temp=p;
			p=q;
			q=temp;
		}
		for (Map.Entry<Variable,Double> e:q.map.entrySet()){
			Double val=p.map.get(e.getKey());
			if (val==null){
				p.map.put(e.getKey(), e.getValue());
			}
			else{
				p.map.put(e.getKey(), val+e.getValue());
			}
		}
		return p;
	}
	public static LinearExpression subtract(LinearExpression p, LinearExpression q){
		return LinearExpression.add(p, LinearExpression.negate(q));
		
	}
	public static LinearExpression negate(LinearExpression p){
		for (Map.Entry<Variable,Double> e:p.map.entrySet()){
			e.setValue(-e.getValue());
		}
		return p;
	}
	// multiplies a linear expression by a constant expression; anything else is non-linear
	public static LinearExpression multiply(LinearExpression p, LinearExpression q) throws ParseException {
		if (p.map.size()<q.map.size()){
			LinearExpression temp=p;
			p=q;
			q=temp;
		}
		// After the swap, q is the side with fewer entries. Since each expression keeps its CONST
		// entry, size one means q is a pure constant: (3+2x)*4 gives 12+8x, while x*y throws.
		if (q.map.size()>1) {
			throw new ParseException("Encountered a non-linear component multiplying " + p + " by " + q);
		}
		double factor=q.map.get(CONST);
		for (Map.Entry<Variable,Double> e:p.map.entrySet()){
			e.setValue(factor*e.getValue());
		}
		return p;
	}

	public Double getConstant() {
		return map.get(CONST);
	}
	public Double setConstant(Double val) {
		return map.put(CONST,val);
	}
	
	/**
	 * The constant term is left out here; callers read it with getConstant.
	 */
	public ArrayList<Pair<Variable,Double>> getEntries(){
		ArrayList<Pair<Variable,Double>> ret=new ArrayList<Pair<Variable,Double>>();
		for (Map.Entry<Variable,Double> e:map.entrySet()){
			if (e.getKey()!=CONST)
				ret.add(new Pair<Variable,Double>(e.getKey(),e.getValue()));
		}
		return ret;
	}

	public void addToCoefficient(Variable v, Double coeff) {
		Double val=map.get(v);
		if (val!=null){
			map.put(v, val+coeff);
		}
		else
		{
			map.put(v, coeff);
		}
	}
	@Override
	public String toString(){
		StringBuilder sb=new StringBuilder(getConstant().toString());
		for(Map.Entry<Variable,Double> e: map.entrySet()){
			if (e.getKey()!=CONST)
				sb.append(" + "+e.getValue()+"*"+e.getKey().getName());
		}
		return sb.toString();
	}
	
	public static void main(String[] args) {
		

	}

}
