package evlania;

import java.util.List;
import java.util.Map;

import org.lsmp.djep.djep.DJep;
import org.lsmp.djep.xjep.NodeFactory;
import org.nfunk.jep.Node;
import org.nfunk.jep.OperatorSet;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.Variable;

// Differentiates a sum of monomials, as DiffPreprocessVisitor lists them, into a node tree of
// djep's own variables. A derivative without variables is a single ASTConstant.
//
public class Differentiator {

	private DJep djep;

	public Differentiator(DJep djep){
		this.djep=djep;
	}

	public Node differentiate(List<?> monos, String varName) throws ParseException {
		NodeFactory factory=djep.getNodeFactory();
		OperatorSet ops=djep.getOperatorSet();
		double constant=0.0;
		Node sum=null;
		for (Object o:monos){
			@SuppressWarnings("unchecked")
			Map<String, Object> mono=(Map<String, Object>)o;
			Integer power=(Integer)mono.get(varName);
			if (power==null) // the monomial does not hold the variable
				continue;
			Double c=(Double)mono.get("*CONST*");
			double coeff=(c==null ? 1.0 : c)*power;
			// the product of the remaining variables, e.g. d/dx of 3*x*x*y gives 6*x*y
			Node product=null;
			for (Map.Entry<String, Object> e:mono.entrySet()){
				if (e.getKey().equals("*CONST*"))
					continue;
				int p=(Integer)e.getValue();
				if (e.getKey().equals(varName))
					p--;
				Variable v=djep.getVar(e.getKey());
				for (int i=0;i<p;i++){
					Node factor=factory.buildVariableNode(v);
					product=(product==null) ? factor : factory.buildOperatorNode(ops.getMultiply(), product, factor);
				}
			}
			if (product==null){
				constant+=coeff;
			}
			else {
				Node term=factory.buildOperatorNode(ops.getMultiply(), factory.buildConstantNode(Double.valueOf(coeff)), product);
				sum=(sum==null) ? term : factory.buildOperatorNode(ops.getAdd(), sum, term);
			}
		}
		Node constantNode=factory.buildConstantNode(Double.valueOf(constant));
		if (sum==null)
			return constantNode;
		if (constant!=0.0)
			sum=factory.buildOperatorNode(ops.getAdd(), constantNode, sum);
		return sum;
	}
}
