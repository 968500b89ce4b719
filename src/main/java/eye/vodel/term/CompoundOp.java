package eye.vodel.term;

import eye.prop.OpType;

/**
 * A function of a list of values (min, max, average, rank...), which may come with variants over a time window:
 * within the last n days and since a date.
 */
public abstract class CompoundOp extends AbstractSeqOp {

	/** the variant over the last n days, if any */
	public TemplateOp opWithin;

	/** the variant since a date, if any */
	public TemplateOp opSince;

	protected CompoundOp(String name, OpType type, OpType argType) {
		super(name, type, argType);
	}
}
