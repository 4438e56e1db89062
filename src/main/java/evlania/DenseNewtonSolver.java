package evlania;

import java.util.ArrayList;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.MatrixSingularException;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.Variable;

/**
 * Newton's method on x = f(x): each step solves (I - J(x)) d = f(x) - x directly on a dense
 * matrix, and moves to x + d.
 */
public class DenseNewtonSolver extends NewtonSolver {

	@Override
	public void init(ArrayList<Variable> varscc) throws ParseException {
		super.init(varscc);
		matrix = new DenseMatrix(num, num);
	}

	@Override
	public void doStep() throws Exception {
		super.doStep();
		if (allZero)
			return;
		DenseVector b = newtonSystem();
		DenseVector d = new DenseVector(num);
		try {
			matrix.solve(b, d);
		} catch (MatrixSingularException e) {
			throw new Exception("Singular Jacobian matrix encountered!");
		}
		moveBy(d);
	}

	@Override
	public String getName() {
		return "Dense Newton" + (decompose ? "(dep)" : "(nodep)");
	}
}
