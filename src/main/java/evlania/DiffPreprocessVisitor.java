package evlania;

import java.util.ArrayList;
import java.util.HashMap;

import org.nfunk.jep.ASTConstant;
import org.nfunk.jep.ASTFunNode;
import org.nfunk.jep.ASTStart;
import org.nfunk.jep.ASTVarNode;
import org.nfunk.jep.Node;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.ParserVisitor;
import org.nfunk.jep.SimpleNode;

// Splits an equation in normal form (a sum of monomials) into the list passed as data, one map per
// monomial as GroupMonomialsVisitor fills it: variable name to power, "*CONST*" to the coefficient.
// Keeps no state, so one instance can be shared.
//
public class DiffPreprocessVisitor implements ParserVisitor {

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
		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String, Object>> monos=(ArrayList<HashMap<String, Object>>)data;
		if (node.getName().equals("+")){
			node.childrenAccept(this, data);
		}
		else if (node.getName().equals("-") && node.jjtGetNumChildren()==2){
			node.jjtGetChild(0).jjtAccept(this, data);
			int first=monos.size();
			node.jjtGetChild(1).jjtAccept(this, data);
			// the monomials of the subtracted part get their coefficient negated
			for (int i=first;i<monos.size();i++){
				Double c=(Double)monos.get(i).get("*CONST*");
				monos.get(i).put("*CONST*", c==null ? -1.0 : -c);
			}
		}
		else
			addMonomial(node, monos);
		return data;
	}

	@Override
	public Object visit(ASTVarNode node, Object data) throws ParseException {
		return addMonomial(node, data);
	}

	@Override
	public Object visit(ASTConstant node, Object data) throws ParseException {
		return addMonomial(node, data);
	}

	private Object addMonomial(Node node, Object data) throws ParseException {
		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String, Object>> monos=(ArrayList<HashMap<String, Object>>)data;
		HashMap<String, Object> mono=new HashMap<String, Object>();
		node.jjtAccept(new GroupMonomialsVisitor(), mono);
		monos.add(mono);
		return data;
	}
}
