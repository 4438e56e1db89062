/*
 * Runs Newton iteration on the variables passed to init, solving each linear step with a sparse
 * matrix and an MTJ iterative method. init evaluates the equations once, builds the Jacobian rows
 * of f(x) - x as expression trees through initDiff, fixes the sparsity pattern and creates the
 * chosen iterative solver. doStep then evaluates those trees at the current values, solves for the
 * Newton correction and writes the new point back into the Variables. Partial derivatives are
 * cached per equation across init calls; they are dropped when that equation is added or replaced,
 * and clear empties both caches. init must run before doStep for each variable list.
 */
package evlania;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.MatrixSingularException;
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

import org.nfunk.jep.ASTConstant;
import org.nfunk.jep.ASTFunNode;
import org.nfunk.jep.Node;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.Variable;

public class SparseNewtonModSolver extends NewtonSolver {

    /**
     * MTJ solver created in init for the current vector size and reused by every doStep until the
     * next init.
     */
    private IterativeSolver solver;
    private SparseNewtonSolver.IterativeMethod iterMethod;
    /**
     * Per equation variable, the monomial list from diffPreprocessVisitor, read by Differentiator;
     * it stays empty when the General differentiator is selected.
     */
    HashMap<Variable, ArrayList<HashMap<String, Object>>> diffCacheMonos = new HashMap<Variable, ArrayList<HashMap<String, Object>>>();
    /**
     * Per equation variable, its partial derivative by each variable already differentiated; null
     * records a constant derivative below tolerance in magnitude, so that it is never recomputed.
     */
    HashMap<Variable, HashMap<Variable, Node>> diffCache = new HashMap<Variable, HashMap<Variable, Node>>();

    @Override
    public void clear() {
        super.clear();
        diffCacheMonos.clear();
        diffCache.clear();
    }

    public SparseNewtonModSolver() {
        this(SparseNewtonSolver.IterativeMethod.IterativeRefinement);
    }

    public SparseNewtonModSolver(SparseNewtonSolver.IterativeMethod itermethod) {
        super();
        // Caps Newton steps at 100 unless setMaxSteps changes it.
        maxSteps = 100;
        iterMethod = itermethod;
    }

    /**
     * Copies the set in its iteration order; each result is the column list of one matrix row.
     */
    private int[] toPrimitive(Set<Integer> ints) {
        int[] result = new int[ints.size()];
        int i = 0;
        for (Integer n : ints) {
            result[i++] = n;
        }
        return result;
    }

    @Override
    protected void addEquation(String s, Node n) throws ParseException {
        super.addEquation(s, n);
        // Monomial preprocessing happens once per equation here rather than on each init, and the
        // new empty derivative map discards anything cached for an earlier equation of the same
        // variable.
        ArrayList<HashMap<String, Object>> monos = new ArrayList<HashMap<String, Object>>();
        if (differentiatorType != DifferentiatorType.General) {
            n.jjtAccept(diffPreprocessVisitor, monos);
        }
        Variable v = djep.getVar(s);
        diffCacheMonos.put(v, monos);
        diffCache.put(v, new HashMap<Variable, Node>());
    }

    @Override
    public void replaceEquation(String s, Node n) throws ParseException {
        // Same cache reset as addEquation, so derivatives of the replaced expression are not
        // reused.
        super.replaceEquation(s, n);
        ArrayList<HashMap<String, Object>> monos = new ArrayList<HashMap<String, Object>>();
        if (differentiatorType != DifferentiatorType.General) {
            n.jjtAccept(diffPreprocessVisitor, monos);
        }
        Variable v = djep.getVar(s);
        diffCacheMonos.put(v, monos);
        diffCache.put(v, new HashMap<Variable, Node>());
    }

    protected void initDiff() throws ParseException {
        Differentiator diffgen = new Differentiator(djep);
        diff.clear();

        Node tempNode;

        // Maps each variable of the current list to its row and column index; derivatives by
        // variables outside the list get no column, since those variables are not solved for here.
        HashMap<Variable, Integer> diffvarscc = new HashMap<Variable, Integer>();

        for (int i = 0; i < num; i++) {
            diffvarscc.put(varscc.get(i), i);
        }

        // This single -1 node is shared by the diagonal of every row.
        ASTConstant minusOne = new ASTConstant(0);
        minusOne.setValue(-1d);

        startWatch("diff");
        for (int i = 0; i < varscc.size(); i++) {
            Variable v = varscc.get(i);
            HashMap<Integer, Node> map = new HashMap<Integer, Node>();
            HashSet<Variable> vars = new HashSet<Variable>();

            Node n = eqs.get(v);
            n.jjtAccept(new EnumVariablesVisitor(), vars);

            HashMap<Variable, Node> mdMap = diffCache.get(v);
            ArrayList<HashMap<String, Object>> monos = diffCacheMonos.get(v);

            // Each derivative is taken from the cache or computed, by symbolic differentiation
            // plus simplification for General, or by Differentiator over the monomials otherwise.
            for (Variable diffVar : vars) {
                Integer index = diffvarscc.get(diffVar);
                if (index == null) {
                    continue;
                }
                if (mdMap.containsKey(diffVar)) {
                    tempNode = mdMap.get(diffVar);
                } else {
                    if (differentiatorType == DifferentiatorType.General) {
                        tempNode = djep.differentiate(n, diffVar.getName());
                        tempNode = djep.simplify(tempNode);
                    } else {
                        tempNode = diffgen.differentiate(monos, diffVar.getName());
                    }

                    // A constant derivative smaller than tolerance in magnitude is cached as null
                    // and left out of the row, which keeps the pattern sparse; e.g. a derivative
                    // 0.0 is dropped.
                    if (tempNode.getClass() == ASTConstant.class && Math.abs((Double) ((ASTConstant) tempNode).getValue()) < tolerance) {
                        tempNode = null;
                    }
                    mdMap.put(diffVar, tempNode);
                }
                if (tempNode != null) {
                    map.put(index, tempNode);
                }
            }

            // diagonal entry: -1 plus the derivative by the variable itself
            tempNode = mdMap.get(v);
            // Read from the cache rather than from map, so a variable absent from its own
            // equation, or one whose derivative was dropped, still gets the plain -1.
            if (tempNode != null) {
                ASTFunNode an = new ASTFunNode(0);
                an.setOperator(djep.getOperatorSet().getAdd());
                an.jjtAddChild(minusOne, 0);
                an.jjtAddChild(tempNode, 1);
                tempNode = an;
            } else {
                tempNode = minusOne;
            }
            // Overwrites any self-derivative put in the loop, so row i is the Jacobian row of f(x)
            // - x; e.g. x = 0.5*x + 0.5 gives -1 + 0.5.
            map.put(i, tempNode);
            diff.add(map);
        }

        stopWatch("diff");
    }

    @Override
    public void init(ArrayList<Variable> scc) throws ParseException {
        num = scc.size();
        steps = 0;
        prev = new DenseVector(num).zero();
        curr = new DenseVector(num).zero();
        varscc = scc;
        allZero = true;

        // Each variable is set as soon as its value is computed, so later equations in the list
        // already see the earlier results.
        for (int i = 0; i < scc.size(); i++) {
            Variable v = scc.get(i);
            Double res = (Double) djep.evaluate(eqs.get(v));
            v.setValue(res);
            curr.set(i, res);
            if (res != 0) {
                allZero = false;
            }
        }

        // If every equation evaluates to exactly 0, no Jacobian or solver is built and doStep
        // returns right after super.doStep.
        if (allZero) {
            return;
        }

        initDiff();

        int[][] pattern = new int[num][];

        for (int i = 0; i < scc.size(); i++) {
            pattern[i] = toPrimitive(diff.get(i).keySet());
        }

        // Allocates exactly the positions present in the row maps, which are the only entries
        // doStep sets.
        matrix = new CompRowMatrix(num, num, pattern);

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
        // Allows 100000 inner iterations, uses tolerance as both the relative and absolute
        // residual limit, and treats growth by a factor of 1000 as divergence.
        solver.setIterationMonitor(new DefaultIterationMonitor(100000, tolerance, tolerance, 1000));
    }

    @Override
    public void doStep() throws Exception {
        super.doStep();
        if (allZero) {
            return;
        }
        // The matrix receives the negated rows, I - J, evaluated at the variables' current values,
        // and b receives f(x) - prev; with prev as the current point, solving gives the correction
        // d and curr = prev + d. E.g. for x = 0.5*x + 0.5 with x and prev at 0: entry 0.5, b =
        // 0.5, d = 1, curr = 1, the fixed point.
        DenseVector b = new DenseVector(num);
        for (int i = 0; i < num; i++) {
            for (Map.Entry<Integer, Node> e : diff.get(i).entrySet()) {
                matrix.set(i, e.getKey(), -((Double) djep.evaluate(e.getValue())));
            }
        }
        for (int i = 0; i < num; i++) {
            b.set(i, (Double) djep.evaluate(eqs.get(varscc.get(i))));
        }
        b.add(-1, prev);
        try {
            // curr is both the starting guess and the place the correction is written; solver
            // failures surface as plain Exceptions carrying a message.
            solver.solve(matrix, b, curr);
        } catch (IterativeSolverNotConvergedException e) {
            throw new Exception("Iterative solver failed to converge");
        } catch (MatrixSingularException e) {
            throw new Exception("Singular Jacobian matrix encountered!");
        }
        curr.add(prev);
        // Writing back into the Variables makes the next evaluation use the new point.
        for (int i = 0; i < varscc.size(); i++) {
            varscc.get(i).setValue(curr.get(i));
        }
    }

    @Override
    public String getName() {
        StringBuilder sb = new StringBuilder();
        sb.append("Sparse Newton(mod)");
        switch (iterMethod) {
            case BiConjugateGradient:
                sb.append("(BiCG)");
                break;
            case BiConjugateGradientStabilized:
                sb.append("(BiCGstab)");
                break;
            case IterativeRefinement:
                sb.append("(IR)");
                break;
            case ConjugateGradients:
                sb.append("(CG)");
                break;
            case ConjugateGradientsSquared:
                sb.append("(CGS)");
                break;
            case QuasiMinimalResidual:
                sb.append("(QMR)");
                break;
        }
        if (decompose) {
            sb.append("(dep)");
        } else {
            sb.append("(nodep)");
        }
        return sb.toString();
    }
}
