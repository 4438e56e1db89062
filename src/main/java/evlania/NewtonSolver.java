package evlania;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import no.uib.cipr.matrix.AbstractMatrix;
import no.uib.cipr.matrix.DenseVector;

import org.nfunk.jep.ASTConstant;
import org.nfunk.jep.ASTFunNode;
import org.nfunk.jep.Node;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.Variable;

/**
 * Base for Newton methods on x = g(x). It builds the sparse Jacobian of F(x) = g(x) - x
 * symbolically, one row per variable.
 */
public abstract class NewtonSolver extends AbstractSolver {
    // Holds the computed values for every partial derivative of the global system
    ArrayList<HashMap<Integer, Node>> diff = new ArrayList<HashMap<Integer, Node>>();
    DiffPreprocessVisitor diffPreprocessVisitor = new DiffPreprocessVisitor();
    AbstractMatrix matrix;

    boolean allZero;

    @Override
    public void clear() {
        super.clear();
        diff = new ArrayList<HashMap<Integer, Node>>();
        matrix = null;
    }

    /**
     * Initializes the data structure and computes the system of equations
     */
    @Override
    public void init(ArrayList<Variable> varscc) throws ParseException {
        super.init(varscc);
        // The Jacobian is built from eqs, num and varscc, which super.init sets, before the
        // initial guess is evaluated.
        differentiate();
        allZero = true;
        for (int i = 0; i < varscc.size(); i++) {
            Variable var = varscc.get(i);
            Double val = (Double) djep.evaluate(eqs.get(var));
            var.setValue(val);
            // Get first guess and initialize curr vector
            curr.set(i, val);
            if (val != 0)
                allZero = false;
        }
    }

    protected void differentiate() throws ParseException {
        Differentiator differentiator = new Differentiator(djep);
        HashMap<Variable, Integer> globalIds = new HashMap<Variable, Integer>();
        for (int i = 0; i < num; i++) {
            // diff must be empty on entry, and clear() resets it. Otherwise new rows would be
            // inserted among the rows of an earlier system.
            diff.add(i, new HashMap<Integer, Node>());
            globalIds.put(varscc.get(i), i);
        }

        HashSet<Variable> set = new HashSet<Variable>();
        // This single node is shared by every diagonal entry that uses it, so it must never be
        // mutated.
        ASTConstant minusOne = new ASTConstant(0);
        minusOne.setValue(-1.0);
        startWatch("diff");
        // Now, create the equation part from the jacobian for newton iterations
        for (int i = 0; i < varscc.size(); i++) {
            Variable var = varscc.get(i);
            HashMap<Integer, Node> hm = diff.get(i);
            set.clear();
            // this is the equation
            Node e = eqs.get(var);
            // Enumerate all variables for that equation
            e.jjtAccept(new EnumVariablesVisitor(), set);
            ArrayList<Node> preprocessed = new ArrayList<Node>();
            // The preprocessed list is only filled for the non-General differentiator, which is
            // the only one that reads it.
            if (differentiatorType != DifferentiatorType.General)
                e.jjtAccept(diffPreprocessVisitor, preprocessed);
            // Generate all non-zero partial derivatives (excluded -x)
            for (Variable var1 : set) {
                // Variables outside this group have no column; their derivatives are skipped
                // because they act as constants here.
                Integer index = globalIds.get(var1);
                if (index != null) {
                    Node ret;
                    if (differentiatorType == DifferentiatorType.General) {
                        Node derivative = djep.differentiate(e, var1.getName());
                        ret = djep.simplify(derivative);
                    }
                    else
                        ret = differentiator.differentiate(preprocessed, var1.getName());

                    // A constant derivative with |value| <= tolerance is dropped as a structural
                    // zero. A non-constant derivative is always kept, even if it evaluates to
                    // zero.
                    if (ret.getClass() != ASTConstant.class
                            || Math.abs((Double) ((ASTConstant) ret).getValue()) > tolerance)
                        hm.put(index, ret);
                }
            }
            // Add the -1 term for the diagonal partial derivative
            Node node = hm.get(i);
            if (node != null) {
                ASTFunNode minus = new ASTFunNode(0);
                minus.setOperator(djep.getOperatorSet().getAdd());
                minus.jjtAddChild(minusOne, 0);
                minus.jjtAddChild(node, 1);
                hm.put(i, minus);
            } else {
                hm.put(i, minusOne);
            }
        }
        stopWatch("diff");
    }

    /**
     * Sets I - J(x) into matrix, on the pattern of diff, and returns f(x) - x: the system that a
     * Newton step solves for its correction d.
     */
    protected DenseVector newtonSystem() throws ParseException {
        DenseVector b = new DenseVector(num);
        for (int i = 0; i < num; i++) {
            // the stored entries are J - I, so their negation is I - J
            for (Map.Entry<Integer, Node> e : diff.get(i).entrySet()) {
                matrix.set(i, e.getKey(), -((Double) djep.evaluate(e.getValue())));
            }
            b.set(i, (Double) djep.evaluate(eqs.get(varscc.get(i))) - prev.get(i));
        }
        return b;
    }

    /**
     * Moves to prev + d and sets the new values into the variables.
     */
    protected void moveBy(DenseVector d) {
        curr.set(prev).add(d);
        for (int i = 0; i < num; i++) {
            varscc.get(i).setValue(curr.get(i));
        }
    }

    @Override
    public long solve() throws Exception {
        // Prints "none" if no differentiation stopwatch was recorded.
        long time = super.solve();
        Stopwatch watch = getWatch("diff");
        info.println("Differentiating time: "
                + (watch != null ? watch.inSeconds() : "none"));
        return time;
    }

    /**
     * Prints one row per variable to standard output; zero entries show as blanks.
     */
    protected void printJacobian() {
        System.out.println("Jacobian = ");
        for (int i = 0; i < num; i++) {
            System.out.print(varscc.get(i).getName() + " ");
            System.out.print("[");
            HashMap<Integer, Node> map = diff.get(i);
            for (int j = 0; j < num; j++) {
                Node node = map.get(j);
                if (node != null)
                    djep.print(node);
                System.out.print(" ");
            }
            System.out.println("]");
        }
    }
}
