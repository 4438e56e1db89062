/*
 * Benchmark driver that runs a fixed list of solvers, Gauss-Seidel and sparse Newton, on every
 * equation file named in the arguments and records their timings. For each tolerance in epsilons
 * it appends a LaTeX longtable to a runs file: a header, then one row per input file with its size
 * figures and, for each solver, the time split at the decimal point plus step counts. Each solver
 * is cleared and refilled through readInEqs for every file. Its times accumulate in a Stopwatch,
 * which feeds the per-solver averages written after all files are done. A failure inside one
 * solver's run becomes an error cell, and the remaining solvers and files still run.
 */
package evlania;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Vector;

import org.nfunk.jep.ParseException;

public class SolversComparator {

    /**
     * Tolerances to benchmark; each value produces its own set of output files named after it.
     */
    static double[] epsilons = {1e-8};

    /**
     * Adds every equation of filename to evlaNia with the same line rules as Solve: blank lines
     * are skipped, each line is split at its first '=', and the left side is trimmed. A line
     * without '=' throws, which main turns into an error cell for that solver.
     */
    public static void readInEqs(AbstractSolver evlaNia, String filename) throws IOException, ParseException, Exception {
        InputStreamReader input = new InputStreamReader(new FileInputStream(filename));
        System.out.println("Parsing file " + filename + "...");
        BufferedReader reader = new BufferedReader(input);

        String line;
        while ((line = reader.readLine()) != null) {

            if (!"".equals(line) && !"\n".equals(line)) {
                int ind = line.indexOf("=");
                if (ind == -1) {
                    throw new Exception("No equal sign in the equation: " + line + "\n");
                }
                evlaNia.addEquation(line.substring(0, ind).trim(), line.substring(ind + 1, line.length()));
            }
        }
        reader.close();

    }

    public static void main(String[] args) {
        try {
            if (args.length == 0) {
                System.out.println("No test files specified!!!");
                return;
            }

            for (double eps : epsilons) {
                Vector<AbstractSolver> solvers = new Vector<AbstractSolver>();
                PrintStream runs;

                HashMap<AbstractSolver, Stopwatch> times = new HashMap<AbstractSolver, Stopwatch>();

                String bname; // first file name up to its last '-'
                // E.g. "tree-100.eq" gives "tree"; a name without '-' is used whole.
                if (args[0].lastIndexOf('-') != -1) {
                    bname = args[0].substring(0, args[0].lastIndexOf('-'));
                } else {
                    bname = args[0];
                }

                // The value returned by setPrintErrorPerSteps(0) is what enters the list, and the
                // list order fixes the column order of the table.
                solvers.add(new GaussSeidelSolver().setPrintErrorPerSteps(0));
                solvers.add(new SparseNewtonSolver().setPrintErrorPerSteps(0));

                for (AbstractSolver solver : solvers) {
                    times.put(solver, new Stopwatch());
                }

                // Opened in append mode, so repeated runs add new tables to the same file; e.g.
                // eps 1e-8 and bname tree give runs(1.0E-8)_tree.txt.
                String runsname = "runs(" + eps + ")_" + bname + ".txt";
                runs = new PrintStream(new BufferedOutputStream(new FileOutputStream(runsname, true)));

                runs.print("\\begin{longtable}{|c|c|c|c|");
                // Each solver gets two columns, r@{.}l, so that its time can be split at the
                // decimal point and aligned on it.
                for (AbstractSolver solver : solvers) {
                    runs.print("r@{.}l|");
                }

                runs.println("}\\hline");
                runs.print("name & vars & SCCs & maxSCC");
                for (AbstractSolver solver : solvers) {
                    runs.print(" & \\multicolumn{2}{c|}{" + solver.getName() + "}");
                }
                runs.println("\\endhead \\hline");
                runs.close();

                Runtime.getRuntime().gc();
                for (int test = 0; test < args.length; test++) {
                    // The runs file is reopened and closed around every write, so each finished
                    // cell is on disk before the next solver starts.
                    FileOutputStream out = new FileOutputStream(runsname, true);
                    // The row starts with the file name cut at its first '.', e.g. tree-100.eq
                    // becomes tree-100.
                    out.write(args[test].substring(0, args[test].indexOf('.')).getBytes());
                    out.close();

                    // Only the first solver to finish on this file, successfully or not, writes
                    // the vars, SCCs and maxSCC columns.
                    boolean first = true;

                    for (int j = 0; j < solvers.size(); j++) {
                        AbstractSolver solver = solvers.get(j);
                        try {
                            // Empties the solver of the previous file's equations before readInEqs
                            // refills it.
                            solver.clear();

                            System.out.println("Mem before " + Runtime.getRuntime().freeMemory());
                            Runtime.getRuntime().gc();
                            System.out.println("Mem after " + Runtime.getRuntime().freeMemory());

                            SolversComparator.readInEqs(solver, args[test]);

                            solver.setTolerance(eps);
                            // Every run uses the relative criterion with a 20000-step cap, and
                            // solution output goes to a discarding stream.
                            solver.setCoverganceCriteria(AbstractSolver.ConverganceCriteria.Relative);
                            solver.setMaxSteps(20000);
                            PrintStream printS = new PrintStream(new NullOutputStream());
                            solver.setOutputStream(printS);
                            long time = solver.solve();

                            // Only successful runs reach the Stopwatch, so failed runs do not
                            // count in the averages.
                            times.get(solver).add(time);
                            System.out.println(solver.getName() + " SCCs: " + solver.getNumSCCs() + " maxSCC: " + solver.getMaxSCC() + " all steps: " + solver.getSumIter() + " maxsteps: " + solver.getMaxIter() + " for SCC size " + solver.getMaxIterSCC() + " time: " + Stopwatch.toSeconds(time));
                            printS.close();
                            runs = new PrintStream(new BufferedOutputStream(new FileOutputStream(runsname, true)));
                            if (first) {
                                runs.print(" & " + solver.vars.size() + " & " + solver.getNumSCCs() + " & " + solver.getMaxSCC());
                                first = false;
                            }
                            runs.print(" & ");
                            // Replacing '.' with '&' puts the integer and fractional seconds into
                            // this solver's two columns; the counts follow in the form
                            // (getSumIter,getMaxSCCIter)[getMaxIterSCC(getMaxIter)].
                            runs.print(Stopwatch.toSeconds(time).replace('.', '&'));
                            runs.print("(" + solver.getSumIter() + "," + solver.getMaxSCCIter() + ")[" + solver.getMaxIterSCC() + "(" + solver.getMaxIter() + ")]");
                            runs.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            runs = new PrintStream(new BufferedOutputStream(new FileOutputStream(runsname, true)));
                            if (first) {
                                runs.print(" & " + solver.vars.size() + " & " + solver.getNumSCCs() + " & " + solver.getMaxSCC());
                                first = false;
                            }
                            runs.print(" & ");
                            runs.print("\\multicolumn{2}{c}{\\bf error!}");
                            runs.close();
                        }

                    }
                    out = new FileOutputStream(runsname, true);
                    // Ends the table row with the LaTeX \\ terminator.
                    out.write(" \\\\\n".getBytes());
                    out.close();
                }

                // After all files, each solver's run count and average time are appended to
                // sol(eps)_bname.txt.
                String filename = "sol(" + eps + ")_" + bname + ".txt";
                PrintStream sol = new PrintStream(new BufferedOutputStream(new FileOutputStream(filename, true)));

                for (AbstractSolver solver : solvers) {
                    sol.println(solver.getName() + " runs: " + times.get(solver).getRuns() + " avg. time: " + times.get(solver).averageInSeconds());
                }
                sol.close();
                // Each solver also appends a '#' header line to avg<name>-<eps>.txt, followed by
                // the variable count of the last file it loaded and its average time.
                for (AbstractSolver solver : solvers) {
                    filename = "avg" + solver.getName() + "-" + eps + ".txt";
                    sol = new PrintStream(new BufferedOutputStream(new FileOutputStream(filename, true)));
                    sol.println("#" + solver.getName() + " eps: " + eps + " runs: " + times.get(solver).getRuns());
                    sol.println(solver.vars.size() + " " + times.get(solver).averageInSeconds());
                    sol.close();
                }

            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
