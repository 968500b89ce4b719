/*
 * Presents a table whose cells hold whole-day offsets as absolute times: getValueAt adds offset
 * times milliseconds per day to the start date, and the first two columns are formatted as dates.
 * setStartDate must be called before reading, or offsets count from the epoch.
 */
package eye.client.yaml;

import eye.EyeConstants;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;

import java.util.Date;

/**
 * Converts day offsets from the start date into milliseconds and
 * formats the first two columns as dates.
 */
public class TimeOffsetTableModel extends EyeTableModel {

	public static int millisecondsPerDay = 1000 * 60 * 60 * 24;
	private Date startDate;
	long startDateMilli;

	public TimeOffsetTableModel(EyeTable table) {
		super(table);
	}

	@Override
	public String formatValueAt(int row, int col) {
		Long rawValue = getValueAt(row, col);
		if (col < 2) {
			return EyeConstants.dateFormat.format(rawValue);
		}
		return super.formatValueAt(row, col);
	}

	@Override
	public Long getValueAt(int row, int col) {
		Integer d = (Integer) table.getValueAt(row, col);
		assert d != null : " A null value at row " + row + " and colIndex:"
				+ col + " size:" + getTable().getRowCount() + "\n\n"
				+ table.toPrettyString();
		// Widened to long before multiplying, e.g. an offset of 30 gives 2,592,000,000 ms, beyond
		// int range.
		long r = d;
		return r * millisecondsPerDay + startDateMilli;
	}

	public void setStartDate(Date s) {
		startDate = s;
		startDateMilli = startDate.getTime();
	}

}
