/*
 * Runs the command-line entry point with swapped standard streams and checks the solution it
 * prints or writes. run restores System.in and System.out in a finally block, so a throwing main
 * does not leave later tests writing into the buffer.
 */
package evlania;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SolveTest {

	static final String LINEAR = "x = 0.5*y + 0.5\ny = 0.5*x + 0.5\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// runs Solve.main with the given standard input and returns what it printed
	static String run(String input, String... args) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Solve.main reads the equations from this stream when no file is given.
		System.setIn(new ByteArrayInputStream(input.getBytes()));
		System.setOut(new PrintStream(printed, true));
		try {
			Solve.main(args);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void defaultSolverReadsStandardInput() throws Exception {
		String printed = run(LINEAR, "--quiet");
		// With no --solver option the method line names Sparse Newton with BiCGstab; x and y read
		// each other, so they form one SCC, and values print with eleven decimals.
		assertTrue(printed, printed.contains("Method: Sparse Newton(BiCGstab)(dep) SCCs: 1"));
		assertTrue(printed, printed.contains("x=1.00000000000\ny=1.00000000000\n"));
	}

	@Test
	public void fileArgumentWritesTheSolutionBesideIt() throws Exception {
		File eq = folder.newFile("ex1.eq");
		Files.write(eq.toPath(), LINEAR.getBytes());
		run("", "--quiet", "--solver=DN", eq.getPath());
		// The output name joins the input path, the solver's getName and the tolerance with '-',
		// beside the input file.
		File sol = new File(folder.getRoot(), "ex1.eq-Dense Newton(dep)-1.0E-8.sol");
		String written = new String(Files.readAllBytes(sol.toPath()));
		assertTrue(written, written.contains("Method: Dense Newton(dep)"));
		assertTrue(written, written.contains("x=1.00000000000\ny=1.00000000000\n"));
	}

	@Test
	public void showDiffPrintsEveryStep() throws Exception {
		String printed = run(LINEAR, "--solver=GS", "--showDiff=1");
		// Gauss-Seidel from 0 prints each step's largest change: step 1 moves y from 0 to 0.75,
		// step 2 x from 0.5 to 0.875, step 3 x from 0.875 to 0.96875.
		assertTrue(printed, printed.contains("\n1 0.75\n2 0.375\n3 0.09375\n"));
	}
}
