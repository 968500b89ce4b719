package eye.client.yaml;


import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.NumberUtil;

import java.util.Date;

/**
 * A time series table (column 0 holds the date in milliseconds) seen through a
 * date range. The rows are those inside the range. Scaled columns (the strategy
 * and benchmark lines) hold daily growth factors (1.01 is a 1% day); through
 * {@link #getValueAt} they read as the percent return compounded from the start
 * of the range, so the chart starts every line at 0. {@link #getRawValueAt}
 * gives the stored value.
 */
public class TimeTableModel extends EyeTableModel {

	private int first;
	private int last;
	/** per scaled column, the compounded growth at each row of the range */
	private double[][] compounded;

	public TimeTableModel(EyeTable table) {
		super(table);
		first = 0;
		last = table.getRowCount() - 1;
	}

	/** the percent return of the column between the two dates (by their nearest rows) */
	public double getRangeFor(int col, Date begin, Date end) {
		int from = findRow(begin.getTime());
		int to = findRow(end.getTime());
		// from and to are -1 only for an empty table; a reversed pair gives NaN.
		if (from < 0 || to < 0 || to < from) {
			return Double.NaN;
		}
		double growth = 1;
		// The factor of the start row is not counted, so the return is measured from that row;
		// factors 1.01 and 1.02 on the next two rows give growth 1.0302.
		for (int row = from + 1; row <= to; row++) {
			growth *= factor(table.getValueAt(row, col));
		}
		return NumberUtil.toPercentFromGeo(growth);
	}

	/** date of the first row in range */
	public long getFirstDate() {
		return dateAt(first);
	}

	/** date of the first row of the whole table */
	public long getFirstDataDate() {
		return dateAt(0);
	}

	public long getLastDataDate() {
		return dateAt(table.getRowCount() - 1);
	}

	public long getLastDate() {
		return dateAt(last);
	}

	/** the value of the column at the last row in range */
	public double getLastValue(int col) {
		if (getRowCount() == 0) {
			return Double.NaN;
		}
		return NumberUtil.toDouble(getValueAt(getRowCount() - 1, col));
	}

	/** the date of the row after the range, or null at the end of the data */
	public Date getNextDate() {
		if (last + 1 >= table.getRowCount()) {
			return null;
		}
		return new Date(dateAt(last + 1));
	}

	public Object getRawValueAt(int row, int col) {
		return table.getValueAt(first + row, col);
	}

	@Override
	public int getRowCount() {
		if (table.getRowCount() == 0) {
			return 0;
		}
		return Math.max(0, last - first + 1);
	}

	@Override
	public Object getValueAt(int row, int col) {
		checkDead();
		if (isPrimary(col)) {
			ensureCompounded();
			// Row 0 always holds growth 1, so each line starts at 0 percent.
			return NumberUtil.toPercentFromGeo(compounded[col][row]);
		}
		return table.getValueAt(first + row, col);
	}

	/** a line of the chart itself (a return series), as opposed to plain data such as prices */
	public boolean isPrimary(int col) {
		return col > 0 && isScaled(col);
	}

	/**
	 * Restricts the rows to those dated within [begin, end]; a null bound
	 * means the start or end of the data.
	 */
	public void setRange(Date begin, Date end, boolean notify) {
		int rows = table.getRowCount();
		int from = 0;
		int to = rows - 1;
		if (begin != null) {
			// Assumes rows ascend by date: from stops at the first row dated at or after begin, to
			// at the last dated at or before end.
			while (from < rows && dateAt(from) < begin.getTime()) {
				from++;
			}
		}
		if (end != null) {
			while (to >= 0 && dateAt(to) > end.getTime()) {
				to--;
			}
		}
		// When no row falls in the range, from passes to and getRowCount gives 0.
		first = from;
		last = to;
		// The cached growth belongs to the old range.
		compounded = null;
		if (notify) {
			fireTableDataChanged();
		}
	}

	private long dateAt(int row) {
		if (row < 0 || row >= table.getRowCount()) {
			return 0;
		}
		Object value = table.getValueAt(row, 0);
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		return ((Number) value).longValue();
	}

	private void ensureCompounded() {
		// Built once per range and kept until setRange clears it; only line columns get an array.
		if (compounded != null) {
			return;
		}
		int rows = getRowCount();
		double[][] result = new double[getColumnCount()][];
		for (int col = 1; col < getColumnCount(); col++) {
			if (!isPrimary(col)) {
				continue;
			}
			double[] values = new double[rows];
			double growth = 1;
			for (int row = 0; row < rows; row++) {
				if (row > 0) {
					growth *= factor(table.getValueAt(first + row, col));
				}
				values[row] = growth;
			}
			result[col] = values;
		}
		compounded = result;
	}

	private double factor(Object value) {
		double d = NumberUtil.toDouble(value);
		// A value read as NaN counts as an unchanged day.
		return Double.isNaN(d) ? 1 : d;
	}

	/** index of the last row dated on or before the time, else the first row */
	private int findRow(long time) {
		int rows = table.getRowCount();
		if (rows == 0) {
			return -1;
		}
		int found = 0;
		for (int row = 0; row < rows; row++) {
			if (dateAt(row) <= time) {
				found = row;
			} else {
				break;
			}
		}
		return found;
	}
}
