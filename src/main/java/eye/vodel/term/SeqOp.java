package eye.vodel.term;

import eye.prop.OpType;

/**
 * A function of a list of values, like "average of x, y, z".
 */
public class SeqOp extends CompoundOp {

	/**
	 * @param syn synonyms, comma separated
	 * @param verticalLabel the label above vertically laid out arguments
	 */
	public SeqOp(String name, OpType type, OpType argType, String syn, String verticalLabel) {
		super(name, type, argType);
		this.syn = syn;
		this.verticalLabel = verticalLabel;
	}
}
