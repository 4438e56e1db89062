/*
 * Command-line entry point that configures one AbstractSolver from --name=value arguments, reads
 * an equation system from the last argument's file or from standard input, solves it, and writes a
 * summary line followed by the solution. getArg matches arguments by prefix, so options may come
 * in any order. The input file must be the last argument and must not begin with "--". Every
 * option except the tolerance is applied before any equation is added; the tolerance is set after
 * reading ends. The output stream is set just before solve, and the statistics getters and
 * printSolution run after it.
 */
package evlania;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class Solve {

    /**
     * Tolerance passed to the solver through setTolerance and also used in the default output file
     * name; --eps replaces it only with a positive value.
     */
    public static double epsilon = 1e-8;
    /**
     * Destination for progress notices such as the parsing and output-file messages; --quiet swaps
     * it for a stream that discards everything.
     */
    public static PrintStream info = System.out;

    /**
     * Returns the rest of the first argument that begins with startsWith, or null if none does;
     * e.g. for {"--eps=1e-9", "a.eq"} and "--eps=" it yields "1e-9". A bare flag such as "--quiet"
     * yields the empty string, so callers test for null. Matching is by prefix only.
     */
    public static String getArg(String args[], String startsWith) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith(startsWith)) {
                return args[i].substring(startsWith.length());
            }
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        if (getArg(args, "--help") != null) {
            System.out.println("A tool to find the (least non-positive) fixed point of a linear/polynomial/min-max equation system using various methods.");
            System.out.println("Usage: java -jar evlania.jar [--parameterName=Value] filename");
            System.out.println("If no filename is given then the equation system is read from the standard input and written to the standard output.");
            System.out.println("If filename is given, the equation system is read from filename and written to file named based on filename and the solver and options used.");
            System.out.println("Each equation should be in a seperate line like: <variable name> = <arithmetic expression using any of the variables>, e.g., x = 0.5*y + 0.5 and y = 0.5*x + 0.5");
            System.out.println("Default parameters: --solver=SparseNewtonSolver --crit=Abs --eps=1e-8 --maxSteps=0");
            System.out.println("Possible parameters");
            System.out.println("--solver=[name of the solver to use]\nJS for Jacobi\nGS for Gauss Seidel");
            System.out.println("SN for Sparse Newton Solver\nDN for Dense Newton Solver");
            System.out.println("LD for Linear Dense Equations\nLS for Linear Sparse Equations");
            System.out.println("MaxSI for Max Parallel Stragety Improvement\nMinSI for Min Parallel Strategy Improvement");
            System.out.println("--out=fileName : write the output to fileName instead of the default one, if fileName is stdout then write to standard output");
            System.out.println("--eps=value : when the (absolute or relative) difference in value of all variables from the last step is lower than eps then stop");
            System.out.println("--maxSteps=value : maximum number of steps that will be made, set to 0 for this to be unbounded");
            System.out.println("--crit=value : convergance criterion 'Abs' for absolute difference, 'Rel' for relative difference, or 'Step' for maxSteps of steps to be taken no matter what");
            System.out.println("--showDiff=value : to print the (abs/relative) difference from the previous step every value number of steps");
            System.out.println("--quiet : do not print anything apart from the final solution");
            System.out.println("Example usage: java -jar evlania.jar --quiet --out=stdout --solver=DN --eps=1e-9 --crit=Abs ex1.eq");
            System.exit(0);
        }

        // SparseNewtonSolver is the default; an unrecognised --solver value only prints a message
        // and the run continues with this default.
        AbstractSolver solver = new SparseNewtonSolver();
        String solver_name = getArg(args, "--solver=");
        if (solver_name != null) {
            if (solver_name.equals("GS")) {
                solver = new GaussSeidelSolver();
            } else if (solver_name.equals("JS")) {
                solver = new JacobiSolver();
            } else if (solver_name.equals("LD")) {
                solver = new LinearDenseEvlaNia();
            } else if (solver_name.equals("LS")) {
                solver = new LinearSparseEvlaNia();
            } else if (solver_name.equals("SN")) {
                solver = new SparseNewtonSolver();
            } else if (solver_name.equals("DN")) {
                solver = new DenseNewtonSolver();
            } else {
                System.err.println("Incorrect solver selection. Possible values: SN, DN, GS, JS, MaxSI, MinSI, LD, LS. Try --help option for help.");
            }
        }

        // Runs after the solver is chosen, so the discarding stream is handed to the solver that
        // will actually be used.
        if (getArg(args, "--quiet") != null) {
            info = new PrintStream(new NullOutputStream());
            solver.setInfo(info);
        }

        String eps = getArg(args, "--eps=");
        if (eps != null) {
            try {
                epsilon = Double.parseDouble(eps);
                // Zero, negative and unparsable tolerances end the program with status -1.
                if (epsilon <= 0) {
                    System.err.println("Incorrect value for epsilon. Was expecting a positive value.");
                    System.exit(-1);
                }
            } catch (NumberFormatException nfe) {
                System.err.println("Incorrect value for epsilon. Was expecting a positive double number.");
                System.exit(-1);
            }
        }

        // Abs, Rel and Step select Absolute, Relative and Iterations; any other value is reported
        // and the solver keeps its current criterion.
        String conv = getArg(args, "--crit=");
        if (conv != null) {
            if (conv.equals("Abs")) {
                solver.setCoverganceCriteria(AbstractSolver.ConverganceCriteria.Absolute);
            } else if (conv.equals("Rel")) {
                solver.setCoverganceCriteria(AbstractSolver.ConverganceCriteria.Relative);
            } else if (conv.equals("Step")) {
                solver.setCoverganceCriteria(AbstractSolver.ConverganceCriteria.Iterations);
            } else {
                System.err.println("Incorrect value set for convergance criterion. Possible values: Abs, Rel, Step");
            }
        }

        String maxSteps = getArg(args, "--maxSteps=");
        if (maxSteps != null) {
            try {
                int maxS = Integer.parseInt(maxSteps);
                // 0 is accepted and, per the usage text, means no step limit; only negative or
                // non-integer values stop the program.
                if (maxS < 0) {
                    System.err.println("Incorrect value for maxSteps. Was expecting a non-negative value.");
                    System.exit(-1);
                }
                solver.setMaxSteps(maxS);
            } catch (NumberFormatException nfe) {
                System.err.println("Incorrect value for maxSteps. Was expecting a non-negative integer number.");
                System.exit(-1);
            }
        }

        String printError = getArg(args, "--showDiff=");
        if (printError != null) {
            try {
                // No range check is made here; any integer goes straight to setPrintErrorPerSteps.
                solver.setPrintErrorPerSteps(Integer.parseInt(printError));
            } catch (NumberFormatException nfe) {
                System.err.println("Incorrect value for showDiff. Was expecting an integer number.");
                System.exit(-1);
            }
        }

        String line;
        BufferedReader inputReader = null;
        // Standard input is used when there are no arguments or when the last one is an option;
        // otherwise the last argument is opened as the equation file.
        if (args.length <= 0 || args[args.length - 1].startsWith("--")) {
            inputReader = new BufferedReader(new InputStreamReader(System.in), 100000);
        } else {
            InputStreamReader input = new InputStreamReader(new FileInputStream(args[args.length - 1]));
            info.println("Parsing file " + args[args.length - 1] + "...");
            inputReader = new BufferedReader(input, 100000);
        }

        // Each non-empty line is split at its first '='. The trimmed left part names the variable
        // and the rest is passed untrimmed, so "x = 0.5*y + 0.5" adds x with " 0.5*y + 0.5". A
        // line without '=' aborts with an exception.
        while ((line = inputReader.readLine()) != null) {
            if (!"".equals(line) && !"\n".equals(line)) {
                int ind = line.indexOf("=");
                if (ind == -1) {
                    throw new Exception("No equal sign in the equation: " + line + "\n");
                }
                solver.addEquation(line.substring(0, ind).trim(), line.substring(ind + 1, line.length()));
            }
        }
        inputReader.close();
        String filename = null;
        // Set only after every equation has been added.
        solver.setTolerance(epsilon);

        if (args.length > 0 && !args[args.length - 1].startsWith("--")) {
            // E.g. input ex1.eq with the default epsilon gives "ex1.eq-<solver name>-1.0E-8.sol",
            // because Double's string form is used.
            filename = args[args.length - 1] + "-" + solver.getName() + "-" + epsilon + ".sol";
        }
        // --out overrides that name; the value stdout forces standard output even when an input
        // file was given.
        String filenameTemp = getArg(args, "--out=");
        if (filenameTemp != null) {
            if (filenameTemp.equals("stdout")) {
                filename = null;
            } else {
                filename = filenameTemp;
            }
        }

        PrintStream fw;
        if (filename != null) {
            File of = new File(filename);
            info.println("Writting solution to file: " + filename);
            fw = new PrintStream(new BufferedOutputStream(new FileOutputStream(of)));
        } else {
            fw = new PrintStream(System.out);
        }
        
        solver.setOutputStream(fw);
        // Requests a collection before solve, so that garbage left over from parsing is less
        // likely to be collected during the solve.
        Runtime.getRuntime().gc();
        long time = 0;
        try {
            // solve returns the elapsed time that Stopwatch.toSeconds formats below; a failure
            // prints its stack trace and exits with -1 before anything is written.
            time = solver.solve();
        } catch (Exception e1) {
            e1.printStackTrace();
            System.exit(-1);
        }
        
        fw.println("Method: " + solver.getName() + " SCCs: " + solver.getNumSCCs() + " maxSCC: " + solver.getMaxSCC() + " all steps: " + solver.getSumIter() + " maxsteps: " + solver.getMaxIter() + " for SCC size " + solver.getMaxIterSCC() + " time: " + Stopwatch.toSeconds(time));
        solver.printSolution();
        // Closing flushes the buffered file; when fw wraps System.out, standard output is closed
        // too.
        fw.close();
    }
}
