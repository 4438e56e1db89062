package evlania;

/**
 * Value iteration from 0 that uses each new value at once: later equations of the same step read
 * it.
 */
public class GaussSeidelSolver extends AbstractSolver {

	@Override
	public void doStep() throws Exception {
		super.doStep();
		for (int i = 0; i < num; i++) {
			Double val = (Double) djep.evaluate(eqs.get(varscc.get(i)));
			curr.set(i, val);
			varscc.get(i).setValue(val);
		}
	}

	@Override
	public String getName() {
		return "Gauss Seidel" + (decompose ? "(dep)" : "(nodep)");
	}
}
