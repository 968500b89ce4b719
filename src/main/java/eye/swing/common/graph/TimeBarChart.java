/*
 * Builds a bar chart of period returns: setup walks consecutive date slices, narrows slaveTime to
 * each slice, and addCategory turns every scaled column's nonzero return into one colored bar with
 * an HTML tooltip label. Each category also widens the running minScore/maxScore, which setup then
 * uses to size the percent y axis once all bars exist. The constructor must set view, slaveTime
 * and period before calling setup, because setup reads all three. Mouse wheel and drag events over
 * this chart go to the listeners of view's time chart rather than this chart's own.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.BarResizePolicy;
import com.jidesoft.chart.axis.CategoryAxis;
import com.jidesoft.chart.axis.NumericAxis;
import com.jidesoft.chart.model.ChartCategory;
import com.jidesoft.range.CategoryRange;

import eye.client.yaml.TimeTableModel;
import eye.swing.ColorService;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.MigPanel;
import eye.util.DateUtil;
import eye.util.ObjectUtil;
import eye.vodel.term.TermVodel;

import java.awt.event.MouseEvent;
import java.text.Format;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JLabel;

public class TimeBarChart extends BarChart {
	private String period;
	/**
	 * Start at opposite extremes so the first score always replaces both; setup treats an
	 * untouched maxScore as "no bars added".
	 */
	private double maxScore = -Double.MAX_VALUE;
	private double minScore = Double.MAX_VALUE;
	private TimeTableModel slaveTime;

	public static final class TimeCategory extends ChartCategory<Date> {
		public String label;
		Date time;

		public TimeCategory(String label, Date time) {
			super(time);
			// The label shown on the axis carries the size markup; the category value itself is
			// the slice start date.
			this.label = Sizes.addSizesToHtml(label);
		}

		@Override
		public String getName() {
			return label;
		}
	}

	/**
	 * slices must be non-empty; n slices give n-1 full periods from each date to the next, plus
	 * one trailing partial period.
	 */
	public void setup(ArrayList<Date> slices, Format format) {
		for (int i = 0; i < slices.size() - 1; i++) {
			Date begin = slices.get(i);
			Date end = slices.get(i + 1);
			String formatted = format.format(begin);
			slaveTime.setRange(begin, end, true);
			// A slice with fewer than two rows cannot produce a return, so it gets no category.
			if (slaveTime.getRowCount() >= 2) {
				addCategory(begin, end, formatted);
			}
		}
		// last is a partial period
		Date begin = slices.get(slices.size() - 1); // start of the partial
		// period
		Date actualEnd = new Date(view.vodel.getSource().getLastDate());
		// The trailing slice becomes a to-date bar labeled YTD, MTD or QTD, in whichever branch
		// matches period, only if it spans more than 7, 3 or 4 days respectively.
		if (period == "yearly  ") {
			if (DateUtil.getDays(begin, actualEnd) > 7) 
				addCategory(begin, actualEnd, "YTD");

		} else if (period == "monthly  ") {
			if (DateUtil.getDays(begin, actualEnd) > 3) 
				addCategory(begin, actualEnd, "MTD");

		} else if (period == "quarterly  ") {
			if (DateUtil.getDays(begin, actualEnd) > 4) 
				addCategory(begin, actualEnd, "QTD");

		}
		// no bars were added
		if (maxScore == -Double.MAX_VALUE) {
			maxScore = 0;
			minScore = 0;
		}

		// Forces zero onto the y axis from below: scores 2 and 5 give a 0 to 5 axis. maxScore is
		// not clamped, so scores -3 and -1 give -3 to -1.
		minScore = Math.min(0, minScore);
		xAxis = new CategoryAxis(range);
		xAxis.setLabelVisible(false);
		xAxis.setTickLabelRotation(Math.PI / 5.0);
		xAxis.setTickFont(Styles.Fonts.small);

		NumericAxis yAxis = new NumericAxis(minScore, maxScore);
		yAxis.setRange(minScore, maxScore);
		yAxis.setNumberFormat("#.#'%'");
		configureChart(xAxis, yAxis); // reusing model
		setAutoscrolls(false);

		setVerticalGridLinesVisible(false);
		setBorder(null);
		setBarResizePolicy(BarResizePolicy.RESIZE_OFF);

		// The bars pan and zoom the linked time chart; this chart's own hookupPan and hookupZoom
		// do nothing.
		if (view.chart != null) {
			addMouseWheelListener(view.chart.zoomer);
			addMouseMotionListener(view.chart.panner);
			addMouseListener(this.view.chart.panner);
		}
		xAxis.setTickLabelOffset(0);

	}

	/**
	 * Uses the column's last value within the range addCategory has just set on slaveTime;
	 * subclasses can override it.
	 */
	protected double calculateReturn(TimeTableModel slaveTime, int col) {
		return slaveTime.getLastValue(col);
	}

	@Override
	protected void hookupPan() {
	}

	@Override
	protected void hookupZoom() {
	}

	@Override
	protected void createPopupContent() {
		tip.panel.removeAll();
		BarPoint point = (BarPoint) getCurrentChartPoint();
		if (point != null) {
			tip.setColor(point.color);
			tip.panel.add(new JLabel(point.toString()));
		}
	}

	@Override
	protected void doRightContext(MouseEvent e) {
	}

	TimeBarChart(final TimeChartView view, TimeTableModel slaveTime, ArrayList<Date> slices,
			Format format, String period) {
		this.view = view;
		assert view != null;
		model = view.vodel.getSource();
		this.slaveTime = slaveTime;
		this.period = period;
		setup(slices, format);
	}

	CategoryAxis<String> xAxis;
	MigPanel header;
	EyeBorderPanel chartPanel;
	TimeChartView view;
	protected TimeTableModel model;
	private CategoryRange<Date> range = new CategoryRange<Date>();

	private void addCategory(Date begin, Date end, String formatted) {
		slaveTime.setRange(begin, end, true);
		if (slaveTime.getRowCount() < 2)
			return;
		ChartCategory<Date> time = new TimeCategory(formatted, begin);
		range.add(time);
		assert range.contains(time);
		// Only scaled columns become bars. A score of exactly zero adds no bar and leaves the axis
		// range unchanged.
		for (int col = 0; col < slaveTime.getColumnCount(); col++) {
			if (slaveTime.isScaled(col)) {
				String colColor = ColorService.get().getHTMLColor(
						slaveTime.getTable(), col);
				double score = calculateReturn(slaveTime, col);
				if (score != 0) {
					
					if (score < minScore) {
						minScore = score;
					}
					if (score > maxScore)
						maxScore = score;

					BarPoint point = new BarPoint(time, score);
					assert range.contains(time);
					String colorText;
					if (score < 0)
						colorText = "<font color=red>";
					else
						colorText = "<font color=green>";
					// end is treated as exclusive, so the label shows the day before: a slice
					// ending on the 1st reads "to" the last day of the previous month.
					String endLabel = DateUtil.displayFormat.format(DateUtil
							.addDays(end, -1));
					point.setLabel("<HTML><h2>"
							+ TermVodel.getLabel(slaveTime.getColumnName(col))
							+ "</h2><p>"
							+ DateUtil.displayFormat.format(begin)
							+ " to "
							+ endLabel
							+ "</p>"
							+ colorText
							+ "<p>Period Return: "
							+ ObjectUtil.format(score) + "%");
					point.color = ColorService.get().decode(colColor);
					ensureModel(colColor).addPoint(point);
				}
			}
		}
	}
}
