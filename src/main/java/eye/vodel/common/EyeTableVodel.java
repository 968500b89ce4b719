package eye.vodel.common;

import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.EyeMap;
import eye.util.charactoristic.HasDataSource;
import eye.vodel.HasValueVodel;

/**
 * A vodel showing a table of the page's data (through a table model); its value is the selected row, by column
 * name.
 */
public class EyeTableVodel extends HasValueVodel<EyeMap> implements HasDataSource {

	/** the model over the current table, null until a table is set */
	protected EyeTableModel source;

	public EyeTableVodel() {
	}

	public EyeTableVodel(String name) {
		setName(name);
	}

	/** the index of the column, -1 if there is no such column (or no table) */
	public int findColumn(String columnName) {
		if (source == null) {
			return -1;
		}
		return source.findColumn(columnName);
	}

	public int getRowCount() {
		if (source == null || source.getTable() == null) {
			return 0;
		}
		return source.getRowCount();
	}

	public EyeTableModel getSource() {
		return source;
	}

	public EyeTable getTable() {
		return source == null ? null : source.getTable();
	}

	/** the value of the column in the selected row, null if no row is selected */
	public Object getValue(String column) {
		EyeMap row = getValue();
		return row == null ? null : row.get(column);
	}

	/** reads the table from its saved (yaml) form */
	@Override
	public void populate(String toParse) {
		EyeRecord record = EyeRecord.load(toParse);
		for (Object value : record.getValues()) {
			if (value instanceof EyeTable) {
				setTable((EyeTable) value);
				return;
			}
		}
		throw new IllegalStateException(getName() + " found no table in " + record.toPrettyString());
	}

	/** the row as a map by column name */
	public EyeMap<Object> getRow(int rowIndex) {
		EyeMap<Object> row = new EyeMap<Object>();
		for (int i = 0; i < source.getColumnCount(); i++) {
			row.put(source.getColumnName(i), source.getValueAt(rowIndex, i));
		}
		return row;
	}

	/** shows the given table (the selection is cleared) */
	public void setTable(EyeTable table) {
		source = table == null ? null : createModel(table);
		setRawValue(null);
	}

	protected EyeTableModel createModel(EyeTable table) {
		return new EyeTableModel(table);
	}
}
