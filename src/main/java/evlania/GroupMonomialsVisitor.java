/*
 * Collects the factors of one product term into a map. In a tree made only of multiplication and
 * unary minus nodes, each variable name's count of occurrences becomes its power, and every
 * numeric factor is multiplied into a single entry keyed "*CONST*". Both node kinds recurse into
 * their children with the same map, so one product fills one map. Any other function, or a start
 * or plain node, raises ParseException.
 */
package evlania;

import java.util.HashMap;

import org.nfunk.jep.ASTConstant;
import org.nfunk.jep.ASTFunNode;
import org.nfunk.jep.ASTStart;
import org.nfunk.jep.ASTVarNode;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.ParserVisitor;
import org.nfunk.jep.SimpleNode;

// should return a map with different groups of monomials.
//
public class GroupMonomialsVisitor implements ParserVisitor {

	@Override
	public Object visit(SimpleNode node, Object data) throws ParseException {
		throw new ParseException("Encountered simple node"+node.getId()); 
	}

	@Override
	public Object visit(ASTStart node, Object data) throws ParseException {
		throw new ParseException("Encountered start node"+node.getId());
	}

	@Override
	public Object visit(ASTFunNode node, Object data) throws ParseException {
		if (node.getName().equals("*")){
			node.childrenAccept(this, data);
		}
		else if (node.getName().equals("UMinus")){ // add -1 :
			ASTConstant constant=new ASTConstant(-1);
			constant.setValue(-1.0);
			data = visit(constant,data);
			node.childrenAccept(this, data);
		}
		else 
			throw new ParseException("Encountered in a component unsupported function "+node.getName() + "(was expecting multiplication)");
		return data;
	}

	@Override
	public Object visit(ASTVarNode node, Object mapobj) throws ParseException {
		@SuppressWarnings("unchecked")
		HashMap<String, Integer> map=(HashMap<String, Integer>)mapobj; // assumes that mapobj maps variable names to their powers.
		String name=node.getName();
		Integer n = map.get(name);
		if (n==null){
			n=1;
		}
		else{
			n=n+1;
		}
		map.put(name, n);
		return map;
	}

	@Override
	public Object visit(ASTConstant node, Object mapobj) throws ParseException {
		@SuppressWarnings("unchecked")
		HashMap<String, Double> map=(HashMap<String, Double>)mapobj;
		String name="*CONST*";
		Double c=map.get(name);
		// The first constant seeds the product, and later ones multiply into it.
		if (c==null){
			c=(Double)node.getValue();
		}
		else{
			c=c*(Double)node.getValue();
		}
		map.put(name, c);
		return mapobj;
	}

}
