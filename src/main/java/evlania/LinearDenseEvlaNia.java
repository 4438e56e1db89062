package evlania;

import java.util.ArrayList;
import java.util.HashMap;

import no.uib.cipr.matrix.AbstractMatrix;
import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.MatrixSingularException;
import no.uib.cipr.matrix.VectorEntry;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.Variable;

// solves a system of linear equations

public class LinearDenseEvlaNia extends AbstractSolver {

	AbstractMatrix matrix; // coefficient matrix of the linear system
	DenseVector consts;
	boolean allZero;
	/**
	 * A direct solve needs only one step.
	 */
	public LinearDenseEvlaNia() { maxSteps = 1; } // overwrite maxSteps to have only one step...
		
	
	@Override
	public void init(ArrayList<Variable> varscc) throws ParseException { // initializes vectors num,curr and prev
		super.init(varscc);
		// allZero means skip solving. It is set when every right-hand side evaluates to 0 at the
		// current values, when a single equation is already at its fixed point, or when a constant
		// is infinite.
		allZero=true; //assume everything zero unless it's not...
		Variable v=null;
		Double d=0.0;
		for (int i=0;i <varscc.size();i++){
			v=varscc.get(i);
			d =(Double)djep.evaluate(eqs.get(v));
			if (d!=0.0){
				allZero=false;
			}
		}
		if (allZero)
			return;
		// With one variable, v and d are that variable and its value. If f(d) == d, d is already a
		// fixed point and no matrix is built.
		if (varscc.size()==1){
			v.setValue(d);
			if (((Double)djep.evaluate(eqs.get(v))).doubleValue()==d){
				allZero=true;
				curr.set(0, d);
				prev.set(0, d);
				return ;
			}
		}	
		consts=new DenseVector(num);
		matrix=new DenseMatrix(num, num);
		HashMap<Variable,Integer> positions = new HashMap<Variable,Integer>();
		for (int i=0;i<num;i++){
			positions.put(varscc.get(i), i);
		}
		for (int i=0;i<varscc.size();i++){
			Variable roweq=varscc.get(i);
			LinearExpression linexp=(LinearExpression)eqs.get(roweq).jjtAccept(new LinearEqVisitor(), null);
			consts.set(i,linexp.getConstant());
			// move everything to be a part of the matrix on the left hand side...
			linexp.addToCoefficient(roweq,-1.0);
			for(Pair<Variable,Double> p:linexp.getEntries()){
				Variable var=p.left;
				// Variables outside the SCC are already solved, so their current values move into
				// the constant term.
				if (positions.get(var)==null){
					consts.set(i, consts.get(i)+ p.right*(Double)var.getValue());
				}
				else{
					matrix.set(i, positions.get(var), -p.right);
				}
			}
		}
		// check if consts has infinite values - bad news - can't be solved as than there is an infinity which will never go away for these variables
		for (VectorEntry e:consts ){
			if (Double.isInfinite(e.get())){
				for (int i=0;i <varscc.size();i++){
					varscc.get(i).setValue(Double.POSITIVE_INFINITY);
				}
				out.println("Some constant is infinite for an SCC of size " +varscc.size() + ", setting all the values to infinity");
				allZero=true; // this will prevent solving - just skip...
				break;
			}
		}
	}
	
	@Override
	public void doStep() throws Exception {
		super.doStep(); // initializes prev values from curr values and increments steps...
		if (allZero)
			return;
		// otherwise if not all zero, solve for curr and put in curr...
		try{
			matrix.solve(consts, curr);
		}catch(MatrixSingularException e){
			for (int i=0;i <varscc.size();i++){
				curr.set(i, Double.POSITIVE_INFINITY); // make all the values infinite
			}
			out.println("Singular matrix encountered for an SCC of size " +varscc.size() + ", setting all the values to infinity");
			prev.set(curr);
			for (int i=0;i <varscc.size();i++){
				varscc.get(i).setValue(curr.get(i)); // inject value back
			}
			return;
		}
		boolean negative=false;
		for (int i=0;i <varscc.size();i++){
			// A single NaN, negative or infinite component turns the whole SCC into infinity.
			if (Double.isNaN(curr.get(i)) 
					|| curr.get(i)<0
					|| Double.isInfinite(curr.get(i))
					){
				curr.set(i, Double.POSITIVE_INFINITY); // make all the values infinite
				negative=true;
				out.println("Negative value or undefinied value encountered for an SCC of size " +varscc.size() + ", setting all the values to infinity");
				break;
			}
		} 
		// make all the values infinite
		if (negative){  
			for (int i=0;i <varscc.size();i++){
				curr.set(i, Double.POSITIVE_INFINITY); // make all the values infinite
			}
		}
		// make current values previous for the next step
		prev.set(curr);
		//inject back into the variables :
		for (int i=0;i <varscc.size();i++){
			varscc.get(i).setValue(curr.get(i)); // inject value back
		}
		
	}

	@Override
	public String getName() {
		StringBuilder sb=new StringBuilder("Linear Dense Solver");
		sb.append(decompose ? "(dep)": "(nodep)");
		return sb.toString();
	}
	@Override
	public void setMaxSteps(long maxSteps) {
		this.maxSteps = 1; // doesn't make sense to do more than one step...
	}
}
