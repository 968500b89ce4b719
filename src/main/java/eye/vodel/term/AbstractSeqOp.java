package eye.vodel.term;

import eye.prop.OpType;

/**
 * An operator taking any number (at least minArgs) of arguments, all of one type.
 */
public abstract class AbstractSeqOp extends SubRoutineOp {

	/** the type of every argument */
	public OpType argType;

	protected AbstractSeqOp(String name, OpType type, OpType argType) {
		super(name, type);
		this.argType = argType;
		minArgs = 1;
	}

	@Override
	public TermVodel createChild(int index) {
		return new ValueTermVodel(getChildType(index));
	}

	@Override
	public OpType getChildType(int index) {
		return argType;
	}

	/** an op returning the type of its arguments, when that is the wildcard, has the type of its first one */
	@Override
	public OpType getCurrentType(TermVodel term) {
		return getWildcardType(term);
	}

	@Override
	public boolean isVarArg() {
		return true;
	}

	@Override
	public void toPrettyString(TermVodel term, String prefix, StringBuilder accum, java.util.Stack<TermVodel> vars) {
		accum.append(getLabel());
		if (leadingSep != null) {
			accum.append(" ").append(leadingSep.trim());
		}
		accum.append("(");
		for (int i = 0; i < term.getChildCount(); i++) {
			if (i == 1 && firstSep != null) {
				accum.append(" ").append(firstSep).append(" ");
			} else if (i > 0) {
				accum.append(middleSep == null ? ", " : " " + middleSep + " ");
			}
			term.getChild(i).toPrettyString(prefix, accum, vars);
		}
		accum.append(")");
	}
}
