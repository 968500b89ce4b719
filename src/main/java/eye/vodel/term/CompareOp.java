package eye.vodel.term;

import eye.prop.OpType;

/**
 * A function comparing a list of values, like "rank of w in x, y, z" or "count of a, b, c".
 */
public class CompareOp extends CompoundOp {

	public CompareOp(String name, OpType type, OpType argType, String syn) {
		super(name, type, argType);
		this.syn = syn;
	}
}
