package eye.vodel.term;

import eye.prop.OpType;

/**
 * An operator whose arguments are items (terms of minion ops), like the rows of a grid or the cases of a switch.
 */
public abstract class AbstractBossOp extends AbstractSeqOp {

	protected AbstractBossOp(String name, OpType type) {
		super(name, type, OpType.wildcardOp);
	}

	/** the item op a new argument at the given position gets */
	protected abstract MinionItemOp getItemOp(int index);

	@Override
	public TermVodel createChild(int index) {
		return new TermVodel(getItemOp(index));
	}

	@Override
	public boolean isCompatibleSignature(Operator other, TermVodel term) {
		return other == this;
	}
}
