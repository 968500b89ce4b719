package eye.vodel.term;

import eye.prop.OpType;

/**
 * A boss op with one row of each of its fixed items, followed by any number of rows of its last item, e.g. a
 * switch: the default case, then the cases.
 */
public class MultiItemGridOp extends AbstractBossOp {

	public final MinionItemOp[] items;

	/**
	 * @param defaultVarName the name a variable made from a term of it gets
	 * @param itemLabel what the repeated rows are called
	 * @param items the fixed items, the last one being the repeated one
	 */
	public MultiItemGridOp(String name, String defaultVarName, OpType type, String itemLabel, MinionItemOp... items) {
		super(name, type);
		this.defaultVarName = defaultVarName;
		this.verticalLabel = itemLabel;
		this.items = items;
		minArgs = items.length;
		setVerticalThreshold(1);
	}

	/** adds the repeated item after the given row, never among the fixed ones */
	@Override
	public TermVodel addArg(TermVodel term, TermVodel after) {
		TermVodel row = after;
		if (row != null && row.getParent() == term && row.getIndex() < items.length - 2) {
			row = term.getChild(items.length - 2);
		}
		return super.addArg(term, row);
	}

	@Override
	protected MinionItemOp getItemOp(int index) {
		return items[Math.min(index, items.length - 1)];
	}
}
