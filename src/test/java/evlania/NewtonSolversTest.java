/*
 * Tests the Newton solvers on polynomial systems with known least fixed points, and provides
 * solve, which the other test classes import. It also covers the General differentiator, solving
 * again after replacing an equation, and rejection of max by the normal-form differentiator.
 */
package evlania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.Test;
import org.nfunk.jep.ParseException;

public class NewtonSolversTest {

	static final String POLY = "x = 0.3*x*y + 0.3\ny = 0.4*x + 0.2*y*y + 0.1\n";

	/**
	 * Sends both info and solution output to NullOutputStream, reads all equations from one
	 * stream, solves and returns the name-to-value map.
	 */
	static Map<String, Double> solve(AbstractSolver solver, String eqs) throws Exception {
		solver.setInfo(new PrintStream(new NullOutputStream()));
		solver.setOutputStream(new PrintStream(new NullOutputStream()));
		solver.addEquations(new ByteArrayInputStream(eqs.getBytes()));
		solver.solve();
		return solver.getSolution();
	}

	static void assertPolySolution(Map<String, Double> sol) {
		// These satisfy POLY within the tolerance, e.g. 0.3*0.3234*0.2410 + 0.3 ≈ 0.3234 for x.
		assertEquals(0.323376563900, sol.get("x"), 1e-8);
		assertEquals(0.240963286664, sol.get("y"), 1e-8);
	}

	@Test
	public void sparseNewtonFindsTheLeastFixedPoint() throws Exception {
		// 0.4 + 0.6*x*x, written with a subtraction; its fixed points are 2/3 and 1
		Map<String, Double> sol = solve(new SparseNewtonSolver(), "x = 0.4 + 0.9*x*x - 0.3*x*x\n");
		// 0.6*x*x - x + 0.4 = 0 has roots (1 ± 0.2)/1.2, i.e. 2/3 and 1, and the smaller is
		// expected.
		assertEquals(2.0 / 3, sol.get("x"), 1e-8);
		// the critical x = 0.5*x*x + 0.5, where I - J tends to 0
		sol = solve(new SparseNewtonSolver(), "x = 0.5*x*x + 0.5\n");
		// The wider 2e-8 allows for the slower convergence Newton has at this double root, since
		// 0.5*x*x - x + 0.5 = 0.5*(x-1)^2.
		assertEquals(1.0, sol.get("x"), 2e-8);
	}

	@Test
	public void denseNewtonSolvesAPolynomialSystem() throws Exception {
		assertPolySolution(solve(new DenseNewtonSolver(), POLY));
	}

	@Test
	public void generalDifferentiatorGivesTheSameValues() throws Exception {
		SparseNewtonSolver solver = new SparseNewtonSolver();
		// The General differentiator must give the same POLY answer as the normal-form one.
		solver.setDifferentatiorType(AbstractSolver.DifferentiatorType.General);
		assertPolySolution(solve(solver, POLY));
	}

	@Test
	public void modSolverSolvesTheReplacedSystem() throws Exception {
		SparseNewtonModSolver solver = new SparseNewtonModSolver();
		solver.setInfo(new PrintStream(new NullOutputStream()));
		solver.setOutputStream(new PrintStream(new NullOutputStream()));
		solver.addEquations(new ByteArrayInputStream(POLY.getBytes()));
		// a second solve starts over, though the first left its variables constant
		solver.solve();
		// Parsed with the solver's own djep so the new equation's variables are the solver's.
		solver.replaceEquation("y", solver.djep.parse("0.5*x"));
		solver.solve();
		// x = 0.15*x*x + 0.3
		double x = (1 - Math.sqrt(1 - 4 * 0.15 * 0.3)) / 0.3;
		assertEquals(x, solver.getSolution().get("x"), 1e-8);
		assertEquals(x / 2, solver.getSolution().get("y"), 1e-8);
	}

	@Test
	public void maxIsRejectedByTheNormalFormDifferentiator() throws Exception {
		try {
			// max is not a sum of monomials, so the normal-form path must fail with the function's
			// name in the message.
			solve(new SparseNewtonSolver(), "x = max(0.5*x, 0.3)\n");
			fail("max is not a monomial");
		} catch (ParseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("unsupported function max"));
		}
	}
}
