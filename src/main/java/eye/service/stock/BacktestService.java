package eye.service.stock;

import eye.EyeConstants;
import eye.service.EyeService;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;

/**
 * Backtests that run in the background on the server. Their list is a table
 * of status, label and error message, one row per backtest.
 */
public abstract class BacktestService extends EyeService {
	public static final String STATUS = "status";
	public static final String LABEL = "label";
	public static final String ERROR = "error";

	public static enum Status {
		waiting, running, ready, error;

		public static Status getValue(EyeTable table, int row) {
			return valueOf((String) table.getValueAt(row, 0));
		}

		/** finished, one way or the other */
		public boolean isAvailable() {
			return this == ready || this == error;
		}
	}

	public EyeTable createBacktestTable() {
		EyeTable table = new EyeTable(EyeConstants.BACKTEST_TABLE_NAME);
		table.addColumn(STATUS, EyeType.String);
		table.addColumn(LABEL, EyeType.String);
		table.addColumn(ERROR, EyeType.String);
		return table;
	}

	/** the error message of the backtest with that label */
	public String getError(EyeTable table, String label) {
		if (table == null || !table.containsColumn(ERROR)) {
			return "";
		}
		int labelCol = table.findColumn(LABEL);
		int errorCol = table.findColumn(ERROR);
		for (int row = 0; row < table.getRowCount(); row++) {
			if (label.equals(table.getValueAt(row, labelCol))) {
				Object error = table.getValueAt(row, errorCol);
				return error == null ? "" : error.toString();
			}
		}
		return "";
	}
}
