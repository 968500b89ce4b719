package eye.swing.common.table;

import eye.transfer.EyeTable;
import eye.transfer.ReadOnlyEyeTable;

/**
 * The rows of a table that its filter lets through (the rows themselves are shared with the source). Call
 * update when the filter's criteria changed.
 */
public class RowFilterTable extends ReadOnlyEyeTable {

	/** decides which rows are left out */
	public abstract static class RowFilter {
		/** true when the row is left out */
		public abstract boolean isValueFiltered(Object[] row);
	}

	private final EyeTable source;
	private final RowFilter filter;

	public RowFilterTable(EyeTable source, RowFilter filter) {
		this.source = source;
		this.filter = filter;
		source.init();
		columnNames = source.columnNames;
		columnTypes = source.ensureColumnTypes();
		useIndex = source.useIndex;
		// rows are found by the source's key (a ticker table's row id)
		setIndexCol(source.getIndexCol());
		update();
	}

	public RowFilter getFilter() {
		return filter;
	}

	public EyeTable getSource() {
		return source;
	}

	/** takes the rows of the source again, through the filter */
	public void update() {
		rows.clear();
		setRowMap(null);
		for (Object[] row : source.getRows()) {
			if (!filter.isValueFiltered(row)) {
				rows.add(row);
			}
		}
	}

}
