package eye.vodel.term;

import eye.prop.OpType;

/**
 * A list of rows of one item op, e.g. the weighted average of weight × value rows.
 */
public class GridOp extends AbstractBossOp {

	public final MinionItemOp item;

	/**
	 * @param heading text shown with the rows
	 * @param syn synonyms, comma separated
	 */
	public GridOp(String name, String heading, OpType type, MinionItemOp item, String syn, String signature) {
		super(name, type);
		this.verticalLabel = heading;
		this.item = item;
		this.syn = syn;
		setSignature(signature);
		setVerticalThreshold(1);
	}

	@Override
	protected MinionItemOp getItemOp(int index) {
		return item;
	}
}
