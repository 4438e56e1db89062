/*
 * Recurses through the children of function, start and simple nodes and returns the same data
 * object, so the caller's set gains the Variable of each variable node reached; constants add
 * nothing.
 */
package evlania;

import java.util.HashSet;

import org.nfunk.jep.ASTConstant;
import org.nfunk.jep.ASTFunNode;
import org.nfunk.jep.ASTStart;
import org.nfunk.jep.ASTVarNode;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.ParserVisitor;
import org.nfunk.jep.SimpleNode;
import org.nfunk.jep.Variable;

// adds every variable of an expression to the HashSet<Variable> passed as data
//
public class EnumVariablesVisitor implements ParserVisitor {

	@Override
	public Object visit(SimpleNode node, Object data) throws ParseException {
		return node.childrenAccept(this, data);
	}

	@Override
	public Object visit(ASTStart node, Object data) throws ParseException {
		return node.childrenAccept(this, data);
	}

	@Override
	public Object visit(ASTFunNode node, Object data) throws ParseException {
		return node.childrenAccept(this, data);
	}

	@Override
	public Object visit(ASTVarNode node, Object data) throws ParseException {
		@SuppressWarnings("unchecked")
		HashSet<Variable> set=(HashSet<Variable>)data;
		// A set, so a variable read several times in the expression is stored once.
		set.add(node.getVar());
		return data;
	}

	@Override
	public Object visit(ASTConstant node, Object data) throws ParseException {
		return data;
	}
}
