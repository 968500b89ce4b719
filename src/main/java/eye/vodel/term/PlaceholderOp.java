package eye.vodel.term;

import eye.prop.OpType;

/**
 * An operator standing in for one that is not known (yet); it is owned by the subroutines but not listed there.
 */
public class PlaceholderOp extends Operator {

	public PlaceholderOp(String name, OpType type) {
		super(name, type);
		OpService.register(this);
	}

	@Override
	public boolean isVarArg() {
		return true;
	}
}
