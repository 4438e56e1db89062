/*
 * Checks both linear solvers on a hand-solved system, reuse of a solver after clearEquations, the
 * value given for a negative solution and rejection of non-linear equations; equations go through
 * NewtonSolversTest.solve, which silences output.
 */
package evlania;

import static evlania.NewtonSolversTest.solve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;
import org.nfunk.jep.ParseException;

public class LinearSolversTest {

	// z lies in an SCC of its own that reads x and y, and divides by a constant
	static final String LINEAR = "x = 0.5*y + 0.25*x + 0.1\ny = 0.3*x + 0.2*y + 0.2\nz = x/2 + y - 0.1\n";

	/**
	 * Hand check: 0.5*0.4 + 0.25*0.4 + 0.1 = 0.4, 0.3*0.4 + 0.2*0.4 + 0.2 = 0.4, and 0.4/2 + 0.4 -
	 * 0.1 = 0.5.
	 */
	static void assertLinearSolution(Map<String, Double> sol) {
		assertEquals(0.4, sol.get("x"), 1e-8);
		assertEquals(0.4, sol.get("y"), 1e-8);
		assertEquals(0.5, sol.get("z"), 1e-8);
	}

	@Test
	public void linearDenseSolvesTheSystem() throws Exception {
		assertLinearSolution(solve(new LinearDenseEvlaNia(), LINEAR));
	}

	@Test
	public void linearSparseSolvesTheSystem() throws Exception {
		assertLinearSolution(solve(new LinearSparseEvlaNia(), LINEAR));
	}

	@Test
	public void solvedVariableIsAConstantAfterClearEquations() throws Exception {
		LinearDenseEvlaNia solver = new LinearDenseEvlaNia();
		// a = 0.5*a + 0.25 gives 0.5; after clearEquations, b = a + 0.5*b gives 0.5/0.5 = 1 only
		// if a now reads as that value.
		assertEquals(0.5, solve(solver, "a = 0.5*a + 0.25\n").get("a"), 1e-8);
		solver.clearEquations();
		solver.addEquation("b", "a + 0.5*b");
		solver.solve();
		assertEquals(1.0, solver.getSolution().get("b"), 1e-8);
	}

	@Test
	public void negativeSolutionBecomesInfinity() throws Exception {
		for (AbstractSolver solver : new AbstractSolver[] {new LinearDenseEvlaNia(), new LinearSparseEvlaNia()}) {
			// The linear solution of x = 2*x + 1 is -1, and the test expects both solvers to give
			// positive infinity instead.
			assertEquals(solver.getName(), Double.POSITIVE_INFINITY, solve(solver, "x = 2*x + 1\n").get("x"), 0);
		}
	}

	@Test
	public void nonLinearEquationIsRejected() throws Exception {
		// A product of two variables, a division by a variable and a max each must end in a
		// ParseException about non-linearity.
		for (String eq : new String[] {"x = x*y + 0.1\ny = 0.5\n", "x = 0.1/x\n", "x = max(y, 0.1)\ny = 0.5*x\n"}) {
			try {
				solve(new LinearDenseEvlaNia(), eq);
				fail(eq);
			} catch (ParseException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("non-linear") || e.getMessage().contains("not linear"));
			}
		}
	}
}
