/*
 * Tests the value-iteration solvers on a max/min system, on one-step runs that show how Jacobi and
 * Gauss-Seidel differ, on the step-limit criterion, on per-SCC statistics and on an equation that
 * is missing.
 */
package evlania;

import static evlania.NewtonSolversTest.solve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.Test;

public class ValueIterationTest {

	static final String MIN_MAX = "x = max(0.5*y, 0.3)\ny = min(0.5*x + 0.6, 0.9)\n";

	@Test
	public void gaussSeidelAndJacobiSolveAMinMaxSystem() throws Exception {
		for (AbstractSolver solver : new AbstractSolver[] {new GaussSeidelSolver(), new JacobiSolver()}) {
			Map<String, Double> sol = solve(solver, MIN_MAX);
			// Check: x = max(0.5*0.8, 0.3) = 0.4 and y = min(0.5*0.4 + 0.6, 0.9) = min(0.8, 0.9) =
			// 0.8.
			assertEquals(solver.getName(), 0.4, sol.get("x"), 1e-8);
			assertEquals(solver.getName(), 0.8, sol.get("y"), 1e-8);
		}
	}

	@Test
	public void jacobiUsesOnlyThePreviousIterate() throws Exception {
		// one step from 0: Jacobi gives y = 0.5*0 + 0.5, Gauss-Seidel reads the new x = 0.5
		AbstractSolver jacobi = new JacobiSolver();
		AbstractSolver gaussSeidel = new GaussSeidelSolver();
		for (AbstractSolver solver : new AbstractSolver[] {jacobi, gaussSeidel}) {
			// The Iterations criterion with a limit of 1 stops after one step, so the values read
			// back are those of the first step.
			solver.setCoverganceCriteria(AbstractSolver.ConverganceCriteria.Iterations);
			solver.setMaxSteps(1);
			solve(solver, "x = 0.5*y + 0.5\ny = 0.5*x + 0.5\n");
		}
		assertEquals(0.5, jacobi.getSolution().get("y"), 0);
		assertEquals(0.75, gaussSeidel.getSolution().get("y"), 0);
	}

	@Test
	public void stepCriterionStopsAtMaxSteps() throws Exception {
		AbstractSolver solver = new GaussSeidelSolver();
		solver.setCoverganceCriteria(AbstractSolver.ConverganceCriteria.Iterations);
		solver.setMaxSteps(5);
		solve(solver, "x = 0.6*x*x + 0.4\n");
		// The step limit ends the run although x = 0.6*x*x + 0.4 is still short of its fixed point
		// 2/3 after five steps from 0.
		assertEquals(5, solver.getSumIter());
	}

	@Test
	public void statisticsNameTheSizeOfTheSlowestSCC() throws Exception {
		AbstractSolver solver = new GaussSeidelSolver();
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		solver.setInfo(new PrintStream(info, true));
		solver.setOutputStream(new PrintStream(new NullOutputStream()));
		// x and y form one SCC of size 2 and z one of size 1; z's critical equation converges far
		// more slowly, so the most steps belong to the size-1 SCC.
		solver.addEquations(new ByteArrayInputStream("x = 0.5*y + 0.5\ny = 0.5*x + 0.5\nz = 0.5*z*z + 0.5\n".getBytes()));
		solver.solve();
		assertEquals(1, solver.getMaxIterSCC());
		assertTrue(info.toString(), info.toString().contains("single SCC of size 1 was " + solver.getMaxIter()));
	}

	@Test(expected = Exception.class)
	public void missingEquationIsReported() throws Exception {
		// y has no equation, so solving must throw.
		solve(new GaussSeidelSolver(), "x = 0.5*y + 0.5\n");
	}
}
