/*
 * Runs a Gauss-Seidel solver and a sparse Newton solver on each equation file named on the command
 * line, appends their timings as a table row to a runs file, and reports variables whose two
 * solutions differ. readInSolution separately loads name = value pairs into a map. Both
 * comparisons walk the keys of the first solution and print each key whose difference exceeds eps.
 */
package evlania;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.nfunk.jep.ParseException;

public class SolutionChecker {


	LinkedHashMap<String,Double> sol1;
	LinkedHashMap<String,Double> sol2;
	
	/**
	 * Serves both as each solver's relative tolerance and as the threshold of the comparisons.
	 */
	private static double eps = 1e-8;
	
	public static void readInSolution(HashMap<String, Double> eqList, String fileName) throws IOException,ParseException, Exception{
		InputStream instream = new FileInputStream(fileName);
		InputStreamReader inReader = new InputStreamReader(instream);
		System.out.println("Parsing file "+ fileName+ "...");
		BufferedReader in = new BufferedReader(inReader);	
		String line;
		// Each non-blank line must be name = value: the name is trimmed, the text after the first
		// '=' is parsed as a double, a repeated name keeps its last value, and a line without '='
		// throws.
		while((line  = in.readLine())!= null) {
			if("".equals(line) || "\n".equals(line))
				continue;
			int index = line.indexOf("=");
			if(index==-1)
				throw new Exception("No equal sign in the equation: " + line + "\n");
			// Now assign it to the array
			eqList.put(	line.substring(0, index).trim(), Double.parseDouble(line.substring(index+1, line.length())));
		}
		in.close();
	}
	
	public static void compareAbs(LinkedHashMap<String,Double> sol1, LinkedHashMap<String,Double> sol2, Double eps) {
		System.out.println("Checking for absolute difference bigger than "+ eps);
		for(String key : sol1.keySet()) {
			if(Math.abs(sol1.get(key)-sol2.get(key))>eps)
				System.out.println("Value of "+key+
						" is different GS : "+ String.valueOf(sol1.get(key))+ " the other solver "+String.valueOf(sol2.get(key)));
		}
	}
	
	public static void compareRel(LinkedHashMap<String,Double> sol1, LinkedHashMap<String,Double> sol2, Double eps) {
		System.out.println("Checking for relative difference bigger than "+ eps);
		for(String key : sol1.keySet()) {
			// The difference is divided by the second value, e.g. 1.0 against 1.00000002 gives
			// 2e-8, above 1e-8; if both are zero the ratio is NaN and nothing is printed.
			if(Math.abs(sol1.get(key)-sol2.get(key))/Math.abs(sol2.get(key))>eps)
				System.out.println("Value of "+key+ " is different: "+
						 String.valueOf(sol1.get(key))+ " the other solver "+String.valueOf(sol2.get(key)));
		}
	}
	
		public static void main(String[] args) {
		Vector<AbstractSolver> solvers = new Vector<AbstractSolver>();
		Vector<HashMap<String, Double>> solutions = new Vector<HashMap<String, Double>>();
		try {
		if(args.length==0) {
			System.out.println("No test files specified!!!");
			return;
		}
		
		// Derive the base name of the output file from the first argument
		String baseName;
		// The output name uses the first argument up to its last '-', e.g. foo-3.eq gives foo and
		// the runs file runs(1.0E-8)_foo.txt, shared by all arguments.
		if(args[0].lastIndexOf('-') != -1)	
			baseName = args[0].substring(0, args[0].lastIndexOf('-'));
		else
			baseName = args[0]; 

		
		solvers.add(new GaussSeidelSolver().setPrintErrorPerSteps(0));
		solvers.add(new SparseNewtonSolver().setPrintErrorPerSteps(0));
		Runtime.getRuntime().gc();
		for (int i = 0; i < args.length; i++) {
			// Start the row with the test name (without extension)
			String runsFile = "runs(" + eps + ")" + "_" + baseName + ".txt";
			FileOutputStream row = new FileOutputStream(runsFile, true);
			// Each row starts with the argument up to its first '.', e.g. foo-3.
			row.write(args[i].substring(0, args[i].indexOf('.')).getBytes());
			row.close();
			boolean first = true;
        	for(AbstractSolver solver: solvers) {
        		try {
	        		solver.clear();
	                solver.setInfo(new PrintStream(new NullOutputStream()));
					SolversComparator.readInEqs(solver, args[i]);
					solver.setTolerance(eps);
					solver.setCoverganceCriteria(AbstractSolver.ConverganceCriteria.Relative);
					solver.setMaxSteps(20000);
					PrintStream noout = new PrintStream(new NullOutputStream()); 
					solver.setOutputStream(noout);
					long time = solver.solve();
					noout.close();
					solutions.add(solver.getSolution());
					PrintStream writer = new PrintStream(new BufferedOutputStream(new FileOutputStream(runsFile, true)));
					// System statistics are written once per row
					if (first) {
						// first makes the variable count, number of components and largest
						// component appear once per row, taken from the first solver.
						writer.print(" & " + solver.vars.size() + " & " + solver.getNumSCCs() + " & "
								+ solver.getMaxSCC());
						first = false;
					}
					writer.print(" & ");
					// Replacing the decimal point with '&' puts whole and fractional seconds in
					// separate table columns.
					writer.print(Stopwatch.toSeconds(time).replace('.', '&'));
					writer.print("(" + solver.getSumIter() + "," + solver.getMaxSCCIter() + ")[" + solver.getMaxIterSCC()+  "("+solver.getMaxIter() +")]");
					writer.close();
				} 
        		catch (Exception e) {
					e.printStackTrace();
					// A solution is added even on failure so the last two entries remain those of
					// this file's two solvers.
					solutions.add(solver.getSolution());
        		}
        	}
			row = new FileOutputStream(runsFile, true);
			// Ends the table row with a LaTeX line break.
			row.write(" \\\\\n".getBytes());
			row.close();
			// compare this file's GS solution with the other solver's
			LinkedHashMap<String,Double> sol1=(LinkedHashMap<String,Double>)solutions.get(solutions.size()-2);
			LinkedHashMap<String,Double> sol2=(LinkedHashMap<String,Double>)solutions.get(solutions.size()-1);
			compareAbs(sol1, sol2, eps);
			compareRel(sol1, sol2, eps);
		}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
}
