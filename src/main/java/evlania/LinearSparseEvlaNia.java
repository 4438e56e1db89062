/*
 * Solves a strongly connected group of variables whose equations are linear in each other with one
 * sparse linear solve instead of repeated fixed-point sweeps. init evaluates each equation once
 * for a first guess. It then turns every equation x_i = f_i(x) into a row of (I - A)x = b, folding
 * variables outside the group into b at their current values, and configures an MTJ iterative
 * solver. doStep runs that solver once, starting from curr, and writes the result into prev and
 * the variables.
 */
package evlania;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import no.uib.cipr.matrix.AbstractMatrix;
import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.MatrixSingularException;
import no.uib.cipr.matrix.VectorEntry;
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

public class LinearSparseEvlaNia extends AbstractSolver {
	/**
	 * The left hand side
	 */
	AbstractMatrix matrix;
	/**
	 * The right hand side
	 */
	DenseVector consts;
	// The solver itself
	private IterativeSolver solver;
	// The iterative method used
	private SparseNewtonSolver.IterativeMethod iterMethod;
	/**
	 * True when doStep must not solve: every first guess is zero, a lone variable reproduces its
	 * own value, or a constant is infinite.
	 */
	boolean allZero;

	public LinearSparseEvlaNia() {
		this(SparseNewtonSolver.IterativeMethod.BiConjugateGradientStabilized);
	}

	public LinearSparseEvlaNia(SparseNewtonSolver.IterativeMethod iterMethod) {
		// One step is enough because doStep solves the whole linear system at once.
		maxSteps = 1;
		this.iterMethod = iterMethod;
	}
	
	@Override
	public void init(ArrayList<Variable> varscc) throws ParseException {
		super.init(varscc);
		allZero = true;
		
		Variable var = null;
		Double val = 0d;
		// Get first guess and initialize curr vector
		for (int i = 0; i < varscc.size(); i++) {
			var = varscc.get(i);
			val = (Double) djep.evaluate(eqs.get(var));
			var.setValue(val);
			curr.set(i, val);
			if (val != 0)
				allZero = false;
		}
		if (allZero)
			return;
		
		// There is just one variable that is self referencing
		if (varscc.size() == 1 && (double) (Double) djep.evaluate(eqs.get(var)) == val) {
			allZero = true;
			curr.set(0, val);
			prev.set(0, val);
			return;
		}

		consts = new DenseVector(num);
		ArrayList<HashMap<Integer, Double>> coeffs = new ArrayList<HashMap<Integer, Double>>();
		HashMap<Variable, Integer> globalIds = new HashMap<Variable, Integer>();
		for (int i = 0; i < num; i++)
			globalIds.put(varscc.get(i), i);

		for (int i = 0; i < varscc.size(); i++) {
			var = varscc.get(i);
			LinearExpression ls = (LinearExpression) eqs.get(var).jjtAccept(
					new LinearEqVisitor(), null);
			consts.set(i, ls.getConstant());
			// Compute Ax = b + Ay <=> (A - I)x = b + Ay
			ls.addToCoefficient(var, -1.0);
			// Row entries are the negated coefficients keyed by column, so after the -1 for the
			// own variable the row holds I - A; e.g. x0 = 0.5*x1 + 1 gives row {0: 1.0, 1: -0.5}.
			HashMap<Integer, Double> row = new HashMap<Integer, Double>();
			for (Pair<Variable, Double> p : ls.getEntries()) {
				Variable var2 = p.left;
				// Variables outside this group are constants here, so coefficient times value
				// moves into the right-hand side; e.g. x0 = 0.5*y + 1 with y = 4 gives consts[0] =
				// 1 + 2 = 3.
				if (globalIds.get(var2) == null) {
					// just add to the constants
					consts.set(i, consts.get(i) + p.right
							* (Double) var2.getValue());
					continue;
				}
				// (A - I)
				row.put(globalIds.get(var2), -p.right);
			}
			coeffs.add(row);
		}
		
		// With an infinite constant nothing is solved; every variable is set to infinity and
		// allZero makes doStep return early.
		for(VectorEntry e : consts) {
			if(Double.isInfinite(e.get())) {
				for (int i = 0; i < varscc.size(); i++)
					varscc.get(i).setValue(Double.POSITIVE_INFINITY);
				out.println("Some constant is infinite for an SCC of size "
						+ varscc.size()
						+ ", setting all the values to infinity");
				allZero = true;
				return;
			}
		}
		
		// CompRowMatrix allocates only the positions listed per row in s, so the pattern comes
		// from the coefficient keys before any value is set.
		int s[][] = new int[num][];
		for (int i = 0; i < varscc.size(); i++) {
			s[i] = Utils.toPrimitive(coeffs.get(i).keySet());
		}
		matrix = new CompRowMatrix(num, num, s);
		for (int i = 0; i < varscc.size(); i++) {
			for (Map.Entry<Integer, Double> e : coeffs.get(i).entrySet()) {
				matrix.set(i, e.getKey(), e.getValue());
			}
		}
		// Set up the solver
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
		DefaultIterationMonitor monitor;
		// Set convergence criteria
		switch (converganceCriteria) {
		case Iterations:
			maxSteps = 1;
			monitor = new DefaultIterationMonitor(100000, tolerance, tolerance,
					1000);
			solver.setIterationMonitor(monitor);
			break;
		case Absolute:
			monitor = new DefaultIterationMonitor(100000, 1e-12, tolerance,
					1000);
			solver.setIterationMonitor(monitor);
			break;
		case Relative:
			monitor = new DefaultIterationMonitor(100000, tolerance, 1e-12,
					1000);
			solver.setIterationMonitor(monitor);
			break;
		}
		
	}

	@Override
	public void doStep() throws Exception {
		super.doStep();
		if (allZero) {
			return;
		}
		// Solve the linear system
		int invalidIndex = 0;
		try {
			// curr is both the initial guess and the output, so the solve starts from the first
			// guesses of init.
			solver.solve(matrix, consts, curr);
		} catch (IterativeSolverNotConvergedException e) {
			throw new Exception("Iterative solver failed to converge");
		} catch (MatrixSingularException e) {
			throw new Exception("Singular matrix encountered!");
		}
		// Check for validity of values
		for (invalidIndex = 0; invalidIndex < varscc.size(); invalidIndex++) {
			if (Double.isNaN(curr.get(invalidIndex))
					|| curr.get(invalidIndex) < 0
					|| Double.isInfinite(curr.get(invalidIndex))) {
				// We have encountered an invalid value, set all values to infinity
				curr.set(invalidIndex, Double.POSITIVE_INFINITY);
				out.println("Negative value or undefinied value encountered for an SCC of size "
						+ varscc.size()
						+ ", setting all the values to infinity");
				break;
			}
		}
		if (invalidIndex < varscc.size()) {
			for (int i = 0; i < varscc.size(); i++)
				curr.set(i, Double.POSITIVE_INFINITY);
		}
		// Flush computed values
		prev.set(curr);
		// Assign computed values for future reference
		for (int i = 0; i < varscc.size(); i++)
			varscc.get(i).setValue(curr.get(i));
	}

	@Override
	public String getName() {
		// The label adds the method and the inherited decompose flag, e.g. Linear Sparse
		// Solver(BiCGstab)(dep).
		StringBuilder name = new StringBuilder("Linear Sparse Solver");
		switch (iterMethod) {
		case BiConjugateGradient:
			name.append("(BiCG)");
			break;
		case BiConjugateGradientStabilized:
			name.append("(BiCGstab)");
			break;
		case IterativeRefinement:
			name.append("(IR)");
			break;
		case ConjugateGradients:
			name.append("(CG)");
			break;
		case ConjugateGradientsSquared:
			name.append("(CGS)");
			break;
		case QuasiMinimalResidual:
			name.append("(QMR)");
			break;
		}
		name.append(decompose ? "(dep)" : "(nodep)");
		return name.toString();
	}
}
