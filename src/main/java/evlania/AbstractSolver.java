package evlania;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.Vector;

import org.lsmp.djep.djep.DJep;
import org.nfunk.jep.Node;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.Variable;

// Base class with helper methods for all the solvers...
//

public abstract class AbstractSolver {

	/**
	 * Absolute stops on the largest |curr-prev|. Relative stops on the largest |(curr-prev)/prev|
	 * per component. Iterations reports infinity until steps reaches maxSteps, so the loop always
	 * runs to the limit.
	 */
	public static enum ConverganceCriteria {Absolute,Relative,Iterations};
	protected ConverganceCriteria converganceCriteria= ConverganceCriteria.Absolute ;
	
	public static enum DifferentiatorType {General,NormalFormPolynomials};
	protected DifferentiatorType differentiatorType = DifferentiatorType.NormalFormPolynomials;   //default : NormalFormPolynomials, could be General
	
	protected long maxSteps=1000;
	protected int printErrorPerSteps=0; // set to zero not to print anything...
	protected double tolerance=1e-8;
	protected boolean decompose=true;
	
	protected DJep djep=new DJep();
	protected HashMap<Variable,Node> eqs=new HashMap<Variable,Node>();
	protected ArrayList<Variable> vars=new ArrayList<Variable>(); // could be eliminated but it's used for initializing all the variables to the same number
	protected ArrayList<Variable> varscc; // array of variables in one SCC 
	protected HashMap<String,Stopwatch> stopWatches=new HashMap<String,Stopwatch>();
	protected DenseVector curr, prev;
	protected int steps, num;
	protected boolean verbose=false;
	PrintStream info=System.out;
	PrintStream out=System.out; // could be set to someting else as well
	
	protected SCCDecomposer<Variable> depend = new SCCDecomposer<Variable>();
	private ArrayList<ArrayList<Variable> > decomposition=null; // list of different connected components - sets of Variables...
	private int maxIter=-1, maxIterSCC=-1, maxSCC=-1, maxSCCIter=-1, sumIter=0, numSCCs=0; // statistics...
	
	/**
	 * Undeclared variables are allowed so an equation may refer to variables whose own equations
	 * come later. clear repeats this exact setup.
	 */
	AbstractSolver(){
		djep.setAllowUndeclared(true);
		djep.setImplicitMul(true);
		djep.addStandardFunctions();
		djep.addStandardConstants();
		djep.addStandardDiffRules();
		djep.addFunction("max", new MaxFunction());
		djep.addFunction("min", new MinFunction());
	}
	public abstract String getName(); // each implented class labels itself for identification in output
	/**
	 * The new parser drops every Variable of the old one. Settings such as tolerance, maxSteps and
	 * decompose are kept.
	 */
	public void clear(){ // useful for clearing solvers between different problems.
		steps=0;
		djep=new DJep();
		djep.setAllowUndeclared(true);
		djep.setImplicitMul(true);
		djep.addStandardFunctions();
		djep.addStandardConstants();
		djep.addStandardDiffRules();
		djep.addFunction("max", new MaxFunction());
		djep.addFunction("min", new MinFunction());
		eqs=new HashMap<Variable,Node>();
		vars=new ArrayList<Variable>(); // could be eliminated but it's used for initializing all the variables to the same number
		depend=new SCCDecomposer<Variable>();
		decomposition=null;
		varscc=null;
		stopWatches.clear();
	}
	/**
	 * Keeps the parser, so earlier variables keep their values and constant flags.
	 */
	public void clearEquations(){
		steps=0;
		eqs=new HashMap<Variable,Node>();
		vars=new ArrayList<Variable>(); // could be eliminated but it's used for initializing all the variables to the same number
		depend=new SCCDecomposer<Variable>();
		varscc=null;
		stopWatches.clear();
	}
	/**
	 * Subclasses overriding this must call it first, because it sizes curr and prev to the SCC and
	 * resets steps.
	 */
	protected void init(ArrayList<Variable> varscc) throws ParseException { // initializes vectors num,curr and prev
		num = varscc.size();
		steps = 0;
		prev = new DenseVector(num).zero();
		curr = new DenseVector(num).zero();
		this.varscc=varscc;
	}
	/**
	 * Subclasses call this first, so prev holds the last iterate before curr is overwritten.
	 */
	public void doStep() throws Exception{
		steps++;
		prev.set(curr);
	}
	/**
	 * The self-edge keeps a variable in the dependency graph even when its right-hand side uses no
	 * variables. Every variable on the right-hand side then gets an edge from v.
	 */
	protected void addEquation(String varName,Node n) throws ParseException {
		djep.addVariable(varName, 0.0);
		Variable v=djep.getVar(varName);
		vars.add(v);
		eqs.put(v, n);
		depend.add(v,v);
		HashSet<Variable> vs= new HashSet<Variable>();
		n.jjtAccept(new EnumVariablesVisitor(), vs);
		for (Variable vv:vs){
			depend.add(v,vv);
		}
	}
	public void addEquation(String name,String eq) throws ParseException{
		addEquation(name,djep.parse(eq));
	}
	/**
	 * v must already exist in the parser. Adding v to vs keeps its self-edge after the old edges
	 * are replaced; vars is left unchanged.
	 */
	public void replaceEquation(String varName, Node n) throws ParseException {
		Variable v=djep.getVar(varName);
		eqs.put(v, n); // replace old equation with the new one...
		HashSet<Variable> vs= new HashSet<Variable>();
		n.jjtAccept(new EnumVariablesVisitor(), vs);
		vs.add(v);
		depend.replaceEdges(v,vs);
	}
	public void addEquations(InputStream eqstream) throws IOException, ParseException {
		
		BufferedReader reader=new BufferedReader(new InputStreamReader(eqstream));
		String s;
		while((s=reader.readLine())!=null){
			if (s.equals("") || s.equals("\n")) // skip empty lines
				continue;
			// Splits at the first '=': "x = 2*y" gives name "x" and equation " 2*y". Only truly
			// empty lines are skipped; a line of spaces still needs an '='.
			int loc=s.indexOf("=");
			if (loc==-1){
				throw new ParseException("No equal sign in the equation: "+s+"\n");
			}
			addEquation(s.substring(0, loc).trim(), s.substring(loc+1,s.length()));
		}
	}
	protected void checkEquationSystem() throws Exception{
		HashSet<Variable> eqvars=new HashSet<Variable>(eqs.size());
		// check that each equation variable has equation
		//
		EnumVariablesVisitor enumVars=new EnumVariablesVisitor();
		for (Node n:eqs.values()){
			n.jjtAccept(enumVars, eqvars);
		}
		// Variables marked constant, such as parser constants or variables of already solved SCCs,
		// need no equation of their own.
		for (Variable v:eqvars){
			if (!v.isConstant() && !eqs.containsKey(v))
				throw new Exception("An equation for the variable "+v.getName()+" cannot be found!");
		}
	}
	protected void solveSCC(ArrayList<Variable> varscc) throws Exception{
		// Starting at infinity forces at least one step. maxSteps of zero or less removes the step
		// limit.
		double stepDifference=Double.POSITIVE_INFINITY; // used for determining how far apart current step is from the previous step
		init(varscc);
		while ((maxSteps<=0  || steps<maxSteps) && stepDifference>tolerance){
			doStep(); // do one more step of the solving method
			stepDifference = error();
			if (printErrorPerSteps>0 && steps%printErrorPerSteps==0 && stepDifference>tolerance){
				if (steps==printErrorPerSteps)
					info.println("### step   difference");
				info.println(steps+" "+ stepDifference);
			}
		}
		
		// Reaching maxSteps is reported as hitting the limit even if the last step also met the
		// tolerance.
		if (maxSteps>0 && steps>=maxSteps){
			info.println(new Date()+": The maximum number of steps " + steps + " reached for " +  varscc.size()
					+ " variable(s) and obtained tolerance "+stepDifference +"");
		}
		else if (varscc.size()>=20 || steps > printErrorPerSteps){ // print info only if large SCC or if exceeded the limit...
			info.println("Last step " + steps + " for an SCC with " + varscc.size() 
					+ " variable(s) obtained step difference of " + stepDifference);
		}
	}
	public long solve(ArrayList<Variable> varscc) throws Exception{
		info.println(getName()+" method "+(decompose?"with":"!WithOut!")+" decomposition into SCCs.");
		checkEquationSystem();
		printInfo();
		info.println(new Date()+" Initializing/Decomposing... ");
		startWatch("init");


		// Every variable starts from 0.0 before solving. A constant flag left by an earlier solve
		// is dropped first, or the variable would refuse its new values.
		for (Variable v:varscc){
			v.setIsConstant(false);
			v.setValue(0.0);
		}
		
		
		maxSCC=-1;
		maxIter=-1;
		maxIterSCC=-1;
		maxSCCIter=-1;
		sumIter=0;
		numSCCs=0;
		// Created once per solve, then started and stopped around each SCC.
		addWatch("solve");
		if (decompose){	
			// do decomposition of the system into connected components
			decomposition=depend.decompose(varscc);
			stopWatch("init");
			info.println("Decomposing time: "+getWatch("init")+" in seconds: "+getWatch("init").inSeconds());
			numSCCs=decomposition.size();
			info.println("Number of SCCs: "+numSCCs);
			info.println(new Date()+" Started solving... ");
			// SCCs are solved in the order decompose returns them. After each one, its variables
			// are made constant, so later SCCs read them as fixed values and checkEquationSystem
			// accepts them.
			for (ArrayList<Variable> vs:decomposition){
				info.println("=== SCC EQUATIONS ===");
				printEquations(vs);
				info.println("=== SCC SOLUTION ===");
				startWatch("solve");
				solveSCC(vs);
				stopWatch("solve");
				for (Variable v:vs){
					v.setIsConstant(true);
				}
				// gather statistics
				if (vs.size()>maxSCC){
					maxSCC=vs.size();
					maxSCCIter=steps;
				}  
				if (steps>maxIter){ // update the statistics
					maxIter=steps;
					maxIterSCC=vs.size();
				}
				printSolution(vs);
				sumIter+=steps;
			}
			info.println("The maximum number of iterations for a single SCC of size "+maxIterSCC+" was "+maxIter);
		}
		else {// not decomposing - solving for all the vars at once
			stopWatch("init");
			info.println("Init time: "+getWatch("init")+" in seconds: "+getWatch("init").inSeconds());
			info.println(new Date()+" Started solving... ");
			startWatch("solve");
			// Without decomposition the whole vars list is solved, not the varscc argument.
			solveSCC(vars);
			stopWatch("solve");
			sumIter=steps;
		}
		info.println(new Date()+" Finished solving!");
		info.println("Solving time: "+getWatch("solve")+" in seconds: "+getWatch("solve").inSeconds());
		// The init watch is extended by the solve time so it reports the total.
		getWatch("init").add(getWatch("solve").nanoDiff());
		info.println("Total time: "+getWatch("init")+" in seconds: "+getWatch("init").inSeconds());
		return getWatch("init").nanoDiff(); // return the total time - initialization + solution time
	}
	public long solve() throws Exception{
		// clear the stopwatches from any previous computations.
		stopWatches.clear();
		return solve(vars);
	}
	
	private void printInfo(){
		info.print("Convergance criteria: ");
		switch (converganceCriteria){
		case Absolute:
			info.println("absolute tolerance = "+ tolerance);
			break;
		case Relative:
			info.println("relative tolerance = "+ tolerance);
			break;
		case Iterations:
			info.println("constant number of iterations = "+maxSteps);
			break;
		}
		info.println("Number of variables: "+vars.size());
	}

	protected DenseVector difference(){
		DenseVector difference=new DenseVector(curr);
		difference.add(-1.0, prev);
		return difference;
	}
	protected double error() throws Exception{ 
		double result= Double.POSITIVE_INFINITY;
		switch (converganceCriteria){
		case Absolute:
			result=difference().norm(Vector.Norm.Infinity);
			break;
		case Relative:
			double max=0;
			DenseVector diff=difference();
			for (int i=0;i< diff.size();i++){
				double rel=Math.abs(diff.get(i)/prev.get(i));
				if (rel>max)
					max=rel;
			}
			result=max;
			break;
		case Iterations:
			if (steps>=maxSteps){
				result=difference().norm(Vector.Norm.Infinity);
			}
			break;
		default:
			throw new Exception("Unsupported convergance criteria");
		}
		return result; 
	}
	// stopwatch utilities... 
	protected void addWatch(String name){
		stopWatches.put(name, new Stopwatch()); // only adds, doesn't start
	}
	// if not already present, adds the relevant watch with a given name
	protected void startWatch(String name){
		Stopwatch sw = stopWatches.get(name);
		if (sw==null){
			sw=new Stopwatch();
			stopWatches.put(name, sw);
		}
		sw.start();
	}
	protected Stopwatch stopWatch(String name){
		Stopwatch sw = stopWatches.get(name);
		if (sw==null){
			throw new RuntimeException("No such watch " + name + " to stop!");
		}
		sw.stop();
		return sw;
	}
	protected Stopwatch getWatch(String name){
		return stopWatches.get(name);
	}
	public void printSolution(){
		printSolution(vars);
	}
	public void printSolution(ArrayList<Variable> vars){
		// print in an ordered fashion ... find width of vars...
		int width=0;
		for (Variable v:vars){
			if (width<v.getName().length())
				width=v.getName().length();
		}
		// Pads names to the longest one: names "x" and "abc" give "%-3s=%.12g\n".
		String format="%-"+width+"s=%.12g\n";
		for (Variable v:vars){
			out.format(format, v.getName(),v.getValue());
		}
	}
	public LinkedHashMap<String,Double> getSolution(){
		LinkedHashMap<String,Double> solution= new LinkedHashMap<String,Double>();
		if (decompose && decomposition!=null){
			// decomposition is set by a solve with decompose on; output then follows SCC order.
			// Before such a solve, the variables come in the order they were added.
			for (ArrayList<Variable> vs:decomposition){
				for (Variable v:vs){
					solution.put(v.getName(), (Double)v.getValue());
				}
			}
		}
		else{
			for (Variable v:vars){
				solution.put(v.getName(), (Double)v.getValue());
			}
		}
		return solution;
	}
	public void printEquations(){
		printEquations(vars);
	}
	public void printEquations(ArrayList<Variable> varscc){
		for (Variable v:varscc){
			Node n=eqs.get(v);
			info.print(v.getName()+ " = ");
			djep.println(n,info);
		}
	}
	protected void setDJep(DJep djep){
		this.djep=djep;
	}
	public int steps(){
		return steps;
	}
	public AbstractSolver setPrintErrorPerSteps(int printErrorPerSteps) {
		this.printErrorPerSteps = printErrorPerSteps;
		return this;
	}
	public void setCoverganceCriteria(ConverganceCriteria coverganceCriteria) {
		this.converganceCriteria = coverganceCriteria;
	}
	public AbstractSolver setDecompose(boolean decompose) {
		this.decompose = decompose;
		return this;
	}
	public void setOutputStream(PrintStream out) {
		this.out = out;
	}
	public void setDifferentatiorType(DifferentiatorType differentatiorType) {
		this.differentiatorType = differentatiorType;
	}
	public void setTolerance(double tolerance) {
		this.tolerance = tolerance;
	}
	public void setMaxSteps(long maxSteps) {
		this.maxSteps = maxSteps;
	}
	public int getMaxSCC() {
		return maxSCC;
	}
	public int getMaxIter() {
		return maxIter;
	}
	public int getMaxIterSCC() {
		return maxIterSCC;
	}
	public int getMaxSCCIter() {
		return maxSCCIter;
	}
	public int getSumIter() {
		return sumIter;
	}
	public int getNumSCCs() {
		return numSCCs;
	}
	// allows setting a new output stream for information (like convergance info)
	public void setInfo(PrintStream printStream) {
		info=printStream;
	}

}
