package eye.vodel.term;

import eye.prop.OpType;

/**
 * Whether a security belongs to one of the listed classes (sector, industry, ...): its arguments are the names.
 */
public class ClassifyOp extends SeqOp {

	public ClassifyOp(String name, OpType type, OpType argType, String syn, String verticalLabel) {
		super(name, type, argType, syn, verticalLabel);
		leadingSep = "one of";
	}
}
