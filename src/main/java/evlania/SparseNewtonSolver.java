package evlania;

import java.util.ArrayList;

import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.MatrixSingularException;
import no.uib.cipr.matrix.sparse.BiCG;
import no.uib.cipr.matrix.sparse.BiCGstab;
import no.uib.cipr.matrix.sparse.CG;
import no.uib.cipr.matrix.sparse.CGS;
import no.uib.cipr.matrix.sparse.CompRowMatrix;
import no.uib.cipr.matrix.sparse.DefaultIterationMonitor;
import no.uib.cipr.matrix.sparse.IR;
import no.uib.cipr.matrix.sparse.IterativeSolver;
import no.uib.cipr.matrix.sparse.IterativeSolverNotConvergedException;
import no.uib.cipr.matrix.sparse.QMR;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.Variable;

/**
 * Newton's method on x = f(x): each step solves (I - J(x)) d = f(x) - x with an iterative method
 * of the matrix library on the sparse pattern of the Jacobian, and moves to x + d.
 */
public class SparseNewtonSolver extends NewtonSolver {

	public static enum IterativeMethod {BiConjugateGradient, BiConjugateGradientStabilized, IterativeRefinement, ConjugateGradients, ConjugateGradientsSquared, QuasiMinimalResidual};

	private IterativeSolver solver;
	private IterativeMethod iterMethod;

	/**
	 * BiCGstab by default: IterativeRefinement needs ever more inner iterations as the Jacobian
	 * nears singular, as it does at a critical fixed point.
	 */
	public SparseNewtonSolver() {
		this(IterativeMethod.BiConjugateGradientStabilized);
	}

	public SparseNewtonSolver(IterativeMethod iterMethod) {
		this.iterMethod = iterMethod;
	}

	@Override
	public void init(ArrayList<Variable> varscc) throws ParseException {
		super.init(varscc);
		// nothing to solve when every equation is 0 at 0
		if (allZero)
			return;
		// The sparsity pattern is fixed here, and doStep sets only these same keys.
		int[][] pattern = new int[num][];
		for (int i = 0; i < num; i++) {
			pattern[i] = Utils.toPrimitive(diff.get(i).keySet());
		}
		matrix = new CompRowMatrix(num, num, pattern);
		switch (iterMethod) {
		case BiConjugateGradient:
			solver = new BiCG(curr);
			break;
		case BiConjugateGradientStabilized:
			solver = new BiCGstab(curr);
			break;
		case IterativeRefinement:
			solver = new IR(curr);
			break;
		case ConjugateGradients:
			solver = new CG(curr);
			break;
		case ConjugateGradientsSquared:
			solver = new CGS(curr);
			break;
		case QuasiMinimalResidual:
			solver = new QMR(curr);
			break;
		}
		// Relative residual only: near a critical fixed point f(x) - x falls below any absolute
		// tolerance long before x has converged.
		solver.setIterationMonitor(new DefaultIterationMonitor(100000, tolerance, Double.MIN_VALUE, 1000));
	}

	@Override
	public void doStep() throws Exception {
		super.doStep();
		if (allZero)
			return;
		DenseVector b = newtonSystem();
		DenseVector d = new DenseVector(num);
		try {
			solver.solve(matrix, b, d);
		} catch (IterativeSolverNotConvergedException e) {
			throw new Exception("Iterative solver failed to converge");
		} catch (MatrixSingularException e) {
			throw new Exception("Singular Jacobian matrix encountered!");
		}
		moveBy(d);
	}

	@Override
	public String getName() {
		StringBuilder sb = new StringBuilder("Sparse Newton");
		switch (iterMethod) {
		case BiConjugateGradient:
			sb.append("(BiCG)");
			break;
		case BiConjugateGradientStabilized:
			sb.append("(BiCGstab)");
			break;
		case IterativeRefinement:
			sb.append("(IR)");
			break;
		case ConjugateGradients:
			sb.append("(CG)");
			break;
		case ConjugateGradientsSquared:
			sb.append("(CGS)");
			break;
		case QuasiMinimalResidual:
			sb.append("(QMR)");
			break;
		}
		sb.append(decompose ? "(dep)" : "(nodep)");
		return sb.toString();
	}
}
