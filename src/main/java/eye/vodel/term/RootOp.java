package eye.vodel.term;

import eye.prop.OpType;

/**
 * The operator of a top level formula (buy, sell, filter, variable...). Its terms ({@link RootTermVodel}) hold
 * their formula as children. Root ops are registered by hand.
 */
public class RootOp extends Operator {

	public RootOp(String name, OpType type, String label) {
		super(name, type);
		setLabel(label);
	}

	@Override
	public TermVodel become(TermVodel term) {
		term.op = this;
		return term;
	}

	@Override
	public OpType getChildType(int index) {
		return opType;
	}

	/** a wildcard root has the type of its formula */
	@Override
	public OpType getCurrentType(TermVodel term) {
		return getWildcardType(term);
	}

	@Override
	public void toPrettyString(TermVodel term, String prefix, StringBuilder accum, java.util.Stack<TermVodel> vars) {
		accum.append(getLabel()).append(":");
		for (TermVodel child : term.iter()) {
			accum.append(prefix);
			child.toPrettyString(prefix, accum, vars);
		}
	}

	@Override
	public String validate(TermVodel term) {
		for (TermVodel child : term.iter()) {
			if (getChildType(0).cannotAcceptOrConvert(child.getCurrentType())) {
				return "<HTML><b>" + getLabel() + "</b> needs a " + opType.getLabel() + " rather than "
						+ child.getCurrentType().getLabel();
			}
			String message = child.validate();
			if (message != null) {
				return message;
			}
		}
		return null;
	}
}
