package eye.vodel.term;

import eye.prop.OpType;

/**
 * A grid of weighted conditions: the first row holds the column weights, each further row a condition and its
 * values per column.
 */
public class WeightedGridOp extends AbstractBossOp {

	/** the op of the first row: the weights of the columns */
	public static MinionItemOp COLS;

	private static MinionItemOp ROW;

	public WeightedGridOp() {
		super("weighted-grid", OpType.numOp);
		COLS = new MinionItemOp("weighted-grid-columns", OpType.numOp, "weights first:num:1 second:num:1");
		COLS.setLabel("column weights");
		ROW = new MinionItemOp("weighted-grid-row", OpType.numOp, "when cond:bool then first:num:0 second:num:0");
		ROW.setLabel("row");
		minArgs = 2;
		verticalLabel = "weighted grid";
		setVerticalThreshold(1);
	}

	@Override
	protected MinionItemOp getItemOp(int index) {
		return index == 0 ? COLS : ROW;
	}
}
