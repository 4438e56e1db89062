/*
 * Builds a LinearExpression bottom-up: each child is visited with null data and returns its own
 * LinearExpression, and function nodes combine these with LinearExpression's add, subtract, negate
 * and multiply. Variables become one-variable expressions and constants constant ones. Start and
 * simple nodes throw, so the visitor has to be applied to the expression below the start node.
 */
package evlania;

import org.nfunk.jep.ASTConstant;
import org.nfunk.jep.ASTFunNode;
import org.nfunk.jep.ASTStart;
import org.nfunk.jep.ASTVarNode;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.ParserVisitor;
import org.nfunk.jep.SimpleNode;

// turns a linear expression into a LinearExpression; anything non-linear throws a ParseException
//
public class LinearEqVisitor implements ParserVisitor {

	@Override
	public Object visit(SimpleNode node, Object data) throws ParseException {
		throw new ParseException("Encountered simple node"+node.getId());
	}

	@Override
	public Object visit(ASTStart node, Object data) throws ParseException {
		throw new ParseException("Encountered start node"+node.getId());
	}

	/**
	 * The cast holds because every visit here either returns a LinearExpression or throws.
	 */
	private LinearExpression child(ASTFunNode node, int i) throws ParseException {
		return (LinearExpression)node.jjtGetChild(i).jjtAccept(this, null);
	}

	@Override
	public Object visit(ASTFunNode node, Object data) throws ParseException {
		String name=node.getName();
		int n=node.jjtGetNumChildren();
		if (name.equals("+")){
			LinearExpression sum=child(node, 0);
			for (int i=1;i<n;i++)
				sum=LinearExpression.add(sum, child(node, i));
			return sum;
		}
		if (name.equals("-") && n==2)
			return LinearExpression.subtract(child(node, 0), child(node, 1));
		if (name.equals("UMinus"))
			return LinearExpression.negate(child(node, 0));
		// Whether a product of two parts stays linear is left to LinearExpression.multiply.
		if (name.equals("*")){
			LinearExpression product=child(node, 0);
			for (int i=1;i<n;i++)
				product=LinearExpression.multiply(product, child(node, i));
			return product;
		}
		// A constant divisor becomes a multiplication by its reciprocal, e.g. x/2 gives x*0.5; a
		// divisor holding a variable, as in 0.1/x, falls through to the exception below.
		if (name.equals("/") && n==2){
			LinearExpression divisor=child(node, 1);
			// only a division by a constant part is linear
			if (divisor.getEntries().isEmpty())
				return LinearExpression.multiply(child(node, 0), new LinearExpression(1.0/divisor.getConstant()));
		}
		// Reached by any other function, such as max or min, and by a '/' whose divisor holds a
		// variable.
		throw new ParseException("The equation is not linear: unsupported function "+name);
	}

	@Override
	public Object visit(ASTVarNode node, Object data) throws ParseException {
		return new LinearExpression(node.getVar());
	}

	@Override
	public Object visit(ASTConstant node, Object data) throws ParseException {
		return new LinearExpression((Double)node.getValue());
	}
}
