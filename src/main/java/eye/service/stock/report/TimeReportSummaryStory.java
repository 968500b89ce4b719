package eye.service.stock.report;

import eye.util.DateUtil;
import eye.util.NumberUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Month by month: the return of the strategy and of the benchmark in each
 * calendar month of the range, and how often the strategy won.
 */
public class TimeReportSummaryStory extends TimeTableStory {

	private final List<Date> months = new ArrayList<>();
	private final List<Double> monthReturns = new ArrayList<>();
	private final List<Double> benchReturns = new ArrayList<>();

	/** the percent of months in which the strategy beat the benchmark */
	public double getPercentBeat() {
		if (monthReturns.isEmpty()) {
			return Double.NaN;
		}
		int beat = 0;
		for (int i = 0; i < monthReturns.size(); i++) {
			if (monthReturns.get(i) > benchReturns.get(i)) {
				beat++;
			}
		}
		// Ties do not count as beats. For example, 7 beats in 12 months gives 58.33; with no
		// months the result is NaN.
		return beat * 100.0 / monthReturns.size();
	}

	@Override
	protected void emitReport() {
		result.addColumnNames("Month", "Returns", "Benchmark");
		for (int i = 0; i < months.size(); i++) {
			result.addRowWithNulls(DateUtil.displayFormat.format(months.get(i)),
					NumberUtil.formatAsPercent(monthReturns.get(i)), NumberUtil.formatAsPercent(benchReturns.get(i)));
		}
		result.addRowWithNulls("<b>Months beaten</b>", NumberUtil.formatAsPercent(getPercentBeat()), null);
	}

	@Override
	protected void timeFrameInit() {
		months.clear();
		monthReturns.clear();
		benchReturns.clear();
	}

	/** splits the compounded scores at each change of month */
	@Override
	protected void timeFrameUpdate() {
		int start = 0;
		Calendar cal = Calendar.getInstance();
		// Runs one past the last score so the final month is always closed. A month also ends
		// wherever two neighbouring start dates differ in calendar month.
		for (int i = 1; i <= scores.length; i++) {
			boolean end = i == scores.length;
			if (!end) {
				cal.setTime(startDates.get(i - 1));
				int month = cal.get(Calendar.MONTH);
				cal.setTime(startDates.get(i));
				end = cal.get(Calendar.MONTH) != month;
			}
			if (end) {
				months.add(startDates.get(i - 1));
				monthReturns.add(change(scores, start, i - 1));
				benchReturns.add(change(benchmarkScores, start, i - 1));
				// The next month starts from the last score of this one, so each month compounds
				// from the previous month's close.
				start = i - 1;
			}
		}
	}

	/** percent change between two compounded percent scores */
	private double change(double[] values, int from, int to) {
		double a = NumberUtil.toGeoFromPercent(values[from]);
		double b = NumberUtil.toGeoFromPercent(values[to]);
		// If the geo factors at start and end are 1.10 and 1.21, the change is (1.21 / 1.10 - 1) *
		// 100 = 10 percent.
		return (b / a - 1) * 100;
	}
}
