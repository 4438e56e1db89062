package evlania;

/**
 * Value iteration from 0: each step evaluates every equation at the previous iterate, then sets
 * all the new values.
 */
public class JacobiSolver extends AbstractSolver {

	@Override
	public void doStep() throws Exception {
		super.doStep();
		for (int i = 0; i < num; i++) {
			curr.set(i, (Double) djep.evaluate(eqs.get(varscc.get(i))));
		}
		for (int i = 0; i < num; i++) {
			varscc.get(i).setValue(curr.get(i));
		}
	}

	@Override
	public String getName() {
		return "Jacobi" + (decompose ? "(dep)" : "(nodep)");
	}
}
