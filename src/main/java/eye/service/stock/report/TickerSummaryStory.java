/*
 * Measures a backtest's positions against its chart. It reports how many positions were open on an
 * average chart day, and what percent of positions beat the benchmark over their own holding span.
 * Both methods read the Start_Date and End_Date columns, and an empty end date means the position
 * is still open.
 */
package eye.service.stock.report;

import eye.client.service.stock.TickerTableModel;
import eye.client.yaml.TimeTableModel;
import eye.transfer.EyeTable;
import eye.util.DateUtil;
import eye.util.NumberUtil;

import java.util.Date;

/**
 * The positions of a backtest (rows with Start_Date, End_Date and a return)
 * against the chart's benchmark.
 */
public class TickerSummaryStory {
	private final TimeTableModel chart;
	private final EyeTable positions;
	/**
	 * This is the chart column of the benchmark. When it is negative, calcPercentAboveBench
	 * returns NaN.
	 */
	private final int benchmarkCol;

	public TickerSummaryStory(TimeTableModel chart, TickerTableModel positions, int benchmarkCol) {
		this.chart = chart;
		this.positions = positions.getTable();
		this.benchmarkCol = benchmarkCol;
	}

	/** the average number of positions open on a day of the chart's range */
	public double calcAveragePositionsHeld() {
		int days = chart.getRowCount();
		if (days == 0) {
			return 0;
		}
		int startCol = positions.findColumn("Start_Date");
		int endCol = positions.findColumn("End_Date");
		long total = 0;
		for (int day = 0; day < days; day++) {
			long time = ((Number) chart.getValueAt(day, 0)).longValue();
			for (int row = 0; row < positions.getRowCount(); row++) {
				long start = DateUtil.toDate(positions.getValueAt(row, startCol)).getTime();
				Object endValue = positions.getValueAt(row, endCol);
				// An open position counts on every later day. Two positions each open for 3 of 10
				// chart days give 6 / 10 = 0.6.
				long end = endValue == null ? Long.MAX_VALUE : DateUtil.toDate(endValue).getTime();
				if (start <= time && time <= end) {
					total++;
				}
			}
		}
		return (double) total / days;
	}

	/** the percent of positions whose return beat the benchmark over the same holding period */
	public double calcPercentAboveBench() {
		if (positions.getRowCount() == 0 || benchmarkCol < 0) {
			return Double.NaN;
		}
		int startCol = positions.findColumn("Start_Date");
		int endCol = positions.findColumn("End_Date");
		int returnCol = positions.containsColumn("Return") ? positions.findColumn("Return") : positions.findColumn("score");
		int above = 0;
		int counted = 0;
		for (int row = 0; row < positions.getRowCount(); row++) {
			double ret = NumberUtil.toDouble(positions.getValueAt(row, returnCol));
			if (Double.isNaN(ret)) {
				continue;
			}
			Date start = DateUtil.toDate(positions.getValueAt(row, startCol));
			Object endValue = positions.getValueAt(row, endCol);
			// An open position is compared up to the chart's last data date.
			Date end = endValue == null ? new Date(chart.getLastDataDate()) : DateUtil.toDate(endValue);
			double bench = chart.getRangeFor(benchmarkCol, start, end);
			counted++;
			if (ret > bench) {
				above++;
			}
		}
		// Rows with no return are not counted, so 3 of 4 counted rows beating the benchmark gives
		// 75.
		return counted == 0 ? Double.NaN : above * 100.0 / counted;
	}
}
