/*
 * Splits the view's overall date range into a bar chart of trailing periods that all end at the
 * range end, plus one final bar for the whole range. doCreateTrailing fills slices with start/end
 * pairs and a parallel labels list, and installs a date format that turns a slice date back into
 * its label. fillInTimeOptions offers the trailing option only for ranges longer than 365 days,
 * and update builds the chart and legend from the slices already prepared.
 */
package eye.swing.common.graph;

import eye.swing.Styles;
import eye.util.DateUtil;

import java.awt.BorderLayout;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;

public class TimeBreakdownSlave extends TimePeriodSlave {

	/**
	 * Combo-box value that selects this breakdown; doCreateTrailing does nothing unless it is the
	 * current period.
	 */
	protected static final String periodTrailing = "trailing";
	/**
	 * One label per bar, so labels.get(k) describes the pair slices[2k], slices[2k+1].
	 */
	private List<String> labels;
	private TimeBarChart chart;

	/**
	 * Relies on chart having been built by update; hides the header and enlarges x-axis ticks,
	 * then returns this panel.
	 */
	public JComponent configureForScreenshot() {
		header.setVisible(false);
		chart.xAxis.setTickFont(Styles.Fonts.h3);
		return this;
	}

	TimeBreakdownSlave(final TimeChartView view, String title) {
		super(view, title, "barChart");
		this.setLayout(new BorderLayout());
		DEBUG = false;
	}

	/**
	 * Passing false reuses the current slices, format and period instead of recomputing them.
	 */
	public TimeBarChart createChart(boolean setupTime) {
		if (setupTime)
			setupTime();
		return new TimeBarChart(view, slaveTime, slices, sliceFormat, currentPeriod);
	}

	// slices the overall range into trailing periods ending at the range end
	@Override
	protected final boolean doCreateTrailing() {

		if (!currentPeriod.equals(periodTrailing)) {
			assert false : "How did we get here with "
					+ currentPeriod + " instead of trailing period?";
			return false;
		}
		Date start = view.vodel.range.getBeginDate();
		Date end = view.vodel.range.getEndDate();
		sliceFormat = new DateFormat() {

			@Override
			public Date parse(String source, ParsePosition pos) {
				return null;
			}

			@Override
			public StringBuffer format(Date date, StringBuffer toAppendTo,
					FieldPosition fieldPosition) {

				// Bar k's start sits at slice index 2k, so index / 2 picks its label; a start at
				// index 4 gives labels.get(2).
				int index = slices.indexOf(date);
				toAppendTo.append(labels.get(index / 2));
				return toAppendTo;
			}
		};
		labels = new ArrayList<String>();
		while (true) {
			// Counts the pairs added so far, so each pass moves to the next longer period.
			int numSlices = (slices.size()) / 2;
			Date barStart = null;
			String label = null;
			switch (numSlices) {
			case 0:
				barStart = DateUtil.addWeeks(end, -1);
				label = "1 week";
				break;
			case 1:
				barStart = DateUtil.addWeeks(end, -2);
				label = "2 weeks";
				break;
			case 2:
				barStart = DateUtil.addMonths(end, -1);
				label = "1 month";
				break;
			case 3:
				barStart = DateUtil.addMonths(end, -3);
				label = "3 months";
				break;
			case 4:
				barStart = DateUtil.addMonths(end, -6);
				label = "6 months";
				break;
			case 5:
				barStart = DateUtil.addYears(end, -1);
				label = "1 year";
				break;
			case 6:
				barStart = DateUtil.addYears(end, -3);
				label = "3 years";
				break;
			case 7:
				barStart = DateUtil.addYears(end, -5);
				label = "5 years";
				break;
			case 8:
				barStart = DateUtil.addYears(end, -7);
				label = "7 years";
				break;
			case 9:
				barStart = DateUtil.addYears(end, -10);
				label = "10 years";
				break;

			// Past ten years barStart equals start, so the check below ends the loop.
			default:
				barStart = start;
				break;
			}
			// Stops at the first period reaching back to or before the range start; for a two-year
			// range the bars run 1 week through 1 year, 3 years is dropped, then All is added.
			if (!barStart.after(start)) {
				break;
			}
			labels.add(label);
			slices.add(barStart);
			slices.add(end);
		}
		labels.add("All");
		slices.add(start);
		slices.add(end);
		return true;
	}

	@Override
	protected void fillInTimeOptions(DefaultComboBoxModel model) {
		super.fillInTimeOptions(model);
		if (view.vodel.range.getRangeInDays() > 365)
			model.addElement(periodTrailing);
	}

	@Override
	protected void update() {
		super.update();
		// Built with false because the slices are assumed to be in place already.
		chart = createChart(false);
		chartPanel.add(chart);
		TimeChartLegend legend = new TimeChartLegend(view, true);
		chartPanel.add(legend.wrapper, BorderLayout.NORTH);

		refresh();
	}

}
