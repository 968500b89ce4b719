package eye.swing.common.graph;

import eye.transfer.EyeTableModel;
import eye.vodel.common.StringVodel;

import java.util.ArrayList;

/**
 * Lets the user pick a column of a table; the column name is kept in the box and {@link #select(int)} is called
 * with its index.
 */
public abstract class TableButton extends TimeButton {
	protected final EyeTableModel source;
	private final boolean onlyScaled;
	private final boolean skipFirst;

	/**
	 * @param onlyScaled offer only the scaled (percent) columns
	 * @param skipFirst leave out the first column (the row key)
	 */
	public TableButton(EyeTableModel source, StringVodel box, boolean onlyScaled, boolean skipFirst) {
		super(box, null, box.getLabel(), null);
		this.source = source;
		this.onlyScaled = onlyScaled;
		this.skipFirst = skipFirst;
	}

	@Override
	public void addTerms() {
		options = new ArrayList<>();
		for (int col = skipFirst ? 1 : 0; col < source.getColumnCount(); col++) {
			if (!onlyScaled || source.isScaled(col)) {
				options.add(source.getColumnName(col));
			}
		}
	}

	@Override
	public String getOptionLabel(String option) {
		if (source != null && source.containsColumn(option)) {
			return source.getColumnLabel(option);
		}
		return super.getOptionLabel(option);
	}

	@Override
	public boolean run(String option) {
		super.run(option);
		select(source.findColumn(option));
		return true;
	}

	protected abstract void select(int col);
}
