package evlania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Both programs take bare file names and write into the current folder, which surefire sets to
// target/test-work.
public class ComparatorAndCheckerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static void write(String name, String text) throws Exception {
		Files.write(Paths.get(name), text.getBytes());
	}

	static void delete(String... names) {
		for (String name : names)
			new File(name).delete();
	}

	@Test
	public void comparatorWritesARowPerFile() throws Exception {
		delete("runs(1.0E-8)_cmp.txt", "sol(1.0E-8)_cmp.txt");
		write("cmp-1.eq", "x = 0.5*y + 0.5\ny = 0.5*x + 0.5\n");
		write("cmp-2.eq", "x = 0.6*x*x + 0.4\n");
		// y has no equation, so both solvers fail
		write("cmp-3.eq", "x = 0.5*y\n");
		SolversComparator.main(new String[] {"cmp-1.eq", "cmp-2.eq", "cmp-3.eq"});
		List<String> runs = Files.readAllLines(Paths.get("runs(1.0E-8)_cmp.txt"));
		assertEquals(5, runs.size());
		// name, vars, SCCs, maxSCC, then a time split at its '.' for each of the two solvers
		assertTrue(runs.get(2), runs.get(2).matches("cmp-1 & 2 & 1 & 2 & \\d+&\\d+\\S* & \\d+&\\d+\\S* \\\\\\\\"));
		assertTrue(runs.get(3), runs.get(3).matches("cmp-2 & 1 & 1 & 1 & \\d+&\\d+\\S* & \\d+&\\d+\\S* \\\\\\\\"));
		// a failed first solver still writes all three shared columns
		assertTrue(runs.get(4), runs.get(4).matches("cmp-3 & 1 & \\d+ & \\d+ & \\\\multicolumn.* & \\\\multicolumn.* \\\\\\\\"));
		String sol = new String(Files.readAllBytes(Paths.get("sol(1.0E-8)_cmp.txt")));
		assertTrue(sol, sol.contains("Gauss Seidel(dep) runs: 2 avg. time: "));
		assertTrue(sol, sol.contains("Sparse Newton(BiCGstab)(dep) runs: 2 avg. time: "));
	}

	@Test
	public void checkerReportsOnlyTheVariablesThatDiffer() throws Exception {
		delete("runs(1.0E-8)_chk.txt");
		write("chk-1.eq", "a = 0.5*b + 0.5\nb = 0.5*a + 0.5\n");
		// Gauss-Seidel stops short of 1 at the relative criterion
		write("chk-2.eq", "x = 0.5*x*x + 0.5\n");
		write("chk-3.eq", "a = 0.5\nb 0.5\n");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// a file that fails to parse is logged, and the next file is still checked
			SolutionChecker.main(new String[] {"chk-1.eq", "chk-3.eq", "chk-2.eq"});
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		assertFalse(text, text.contains("Value of a") || text.contains("Value of b"));
		assertTrue(text, text.contains("Value of x is different GS : "));
		assertTrue(text, text.contains("Value of x is different: "));
		// one row a file, each ended as SolversComparator ends its rows
		List<String> runs = Files.readAllLines(Paths.get("runs(1.0E-8)_chk.txt"));
		assertEquals(3, runs.size());
		assertTrue(runs.get(0), runs.get(0).matches("chk-1 & 2 & 1 & 2 & .* \\\\\\\\"));
		assertTrue(runs.get(2), runs.get(2).matches("chk-2 & 1 & 1 & 1 & .* \\\\\\\\"));
	}

	@Test
	public void checkerReadsASolutionFile() throws Exception {
		File file = tmp.newFile("a.sol");
		write(file.getPath(), "x = 0.5\n\ny=-1.25E-3\n");
		HashMap<String, Double> sol = new HashMap<String, Double>();
		SolutionChecker.readInSolution(sol, file.getPath());
		assertEquals(2, sol.size());
		assertEquals(0.5, sol.get("x"), 0);
		assertEquals(-1.25e-3, sol.get("y"), 0);
		write(file.getPath(), "x 0.5\n");
		try {
			SolutionChecker.readInSolution(sol, file.getPath());
			fail("a line without '=' is read");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("No equal sign"));
		}
	}
}
