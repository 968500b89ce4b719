package eye.vodel.term;

import eye.prop.OpType;

/**
 * "if a then x, else if b then y, ..., else z": rows of conditions and values, then the else row.
 */
public class IfElseOp extends AbstractBossOp {

	private final MinionItemOp ifItem;
	private final MinionItemOp elseItem;

	public IfElseOp() {
		super("if-else", OpType.wildcardOp);
		ifItem = new MinionItemOp("if-item", OpType.wildcardOp, "if cond:bool then a:wildcard");
		ifItem.setLabel("if");
		elseItem = new MinionItemOp("else-item", OpType.wildcardOp, "else a:wildcard");
		elseItem.setLabel("else");
		minArgs = 2;
		setSignature("if cond then a else b");
		setVerticalThreshold(1);
		setDescription("The value of the first row whose condition is true, else the value of the else row");
	}

	/** new rows are conditions, put before the else row */
	@Override
	public TermVodel addArg(TermVodel term, TermVodel after) {
		int index = after == null || after.getParent() != term ? term.getChildCount() - 1 : after.getIndex() + 1;
		index = Math.max(0, Math.min(index, term.getChildCount() - 1));
		TermVodel row = new TermVodel(ifItem);
		term.add(index, row);
		return row;
	}

	/**
	 * Removes a row; with a single condition left, the row is emptied instead. Returns the term to focus next.
	 */
	public TermVodel removeChild(TermVodel term, TermVodel child) {
		if (child.op == elseItem || term.getChildCount() <= minArgs) {
			TermVodel fresh = new TermVodel((MinionItemOp) child.op);
			child.replaceWith(fresh, false);
			return fresh;
		}
		int index = child.getIndex();
		term.remove(child);
		return term.getChild(Math.max(0, index - 1));
	}

	@Override
	protected MinionItemOp getItemOp(int index) {
		return index == 0 ? ifItem : elseItem;
	}

	@Override
	protected void fitChildren(TermVodel term) {
		if (term.getChildCount() == 0) {
			term.add(new TermVodel(ifItem));
		}
		TermVodel last = term.getLastChild();
		if (last.op != elseItem) {
			term.add(new TermVodel(elseItem));
		}
	}
}
