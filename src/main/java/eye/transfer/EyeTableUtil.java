/*
 * Looks up column positions by name and tests whether a column holds any data.
 */
package eye.transfer;

import java.util.List;

public class EyeTableUtil {

	public static int[] getColumnIndexes(EyeTable table, List<String> colNames) {
		return getColumnIndexes(table, colNames.toArray(new String[0]));
	}

	public static int[] getColumnIndexes(EyeTable table, String... colNames) {
		int[] indexes = new int[colNames.length];
		for (int i = 0; i < colNames.length; i++) {
			// Positions keep the order of the names, each as findColumn reports it.
			indexes[i] = table.findColumn(colNames[i]);
		}
		return indexes;
	}

	/** true when the column exists and holds at least one real value */
	public static boolean hasValue(EyeTable table, String col) {
		if (table == null || !table.containsColumn(col)) {
			return false;
		}
		int index = table.findColumn(col);
		for (int row = 0; row < table.getRowCount(); row++) {
			Object value = table.getValueAt(row, index);
			// A NaN number counts as empty, so a column of only nulls and NaN gives false; any
			// other non-null value gives true.
			if (value instanceof Number) {
				if (!Double.isNaN(((Number) value).doubleValue())) {
					return true;
				}
			} else if (value != null) {
				return true;
			}
		}
		return false;
	}
}
