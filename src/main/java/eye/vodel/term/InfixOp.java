package eye.vodel.term;

import eye.prop.OpType;

/**
 * An operator written between its arguments, like "x + y + z" or "a and b".
 */
public class InfixOp extends AbstractSeqOp {

	/**
	 * @param signature how a term of it reads, e.g. "x * y"
	 * @param syn synonyms, comma separated
	 * @param verticalThreshold with more arguments than this they are laid out vertically
	 * @param verticalLabel the label above vertically laid out arguments
	 */
	public InfixOp(String name, OpType type, OpType argType, String signature, String syn, int verticalThreshold,
			String verticalLabel) {
		super(name, type, argType);
		minArgs = 2;
		setSignature(signature);
		this.syn = syn;
		setVerticalThreshold(verticalThreshold);
		this.verticalLabel = verticalLabel;
	}

	@Override
	public void toPrettyString(TermVodel term, String prefix, StringBuilder accum, java.util.Stack<TermVodel> vars) {
		for (int i = 0; i < term.getChildCount(); i++) {
			if (i > 0) {
				accum.append(" ").append(getLabel()).append(" ");
			}
			TermVodel child = term.getChild(i);
			boolean wrap = child.getChildCount() > 1 && child.isLocal() && !(child.op instanceof ValueOp);
			if (wrap) {
				accum.append("(");
			}
			child.toPrettyString(prefix, accum, vars);
			if (wrap) {
				accum.append(")");
			}
		}
	}
}
