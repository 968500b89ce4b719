package eye.swing.common.graph;

import eye.client.yaml.TimeTableModel;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.DateUtil;
import eye.vodel.common.graph.TimeChartVodel;

import java.awt.BorderLayout;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import net.miginfocom.layout.CC;

/**
 * A chart slave that cuts the chart's date range into periods (years, quarters, ...) and charts each period.
 * The user picks the period length in the header.
 */
public abstract class TimePeriodSlave extends TimeChartSlave {
	protected MigPanel header;
	protected EyePanel chartPanel;
	/** a copy of the chart's table, restricted to one period at a time */
	protected TimeTableModel slaveTime;
	/** period boundaries, in order */
	protected ArrayList<Date> slices = new ArrayList<>();
	/** the period of the current slices */
	protected String currentPeriod;
	/** the period the user picked */
	protected String selectedPeriod = "yearly  ";
	protected DateFormat sliceFormat;
	private JComboBox<String> periods;

	protected TimePeriodSlave(TimeChartView view, String title, String icon) {
		super(view, title, icon);
	}

	protected double calculateReturn(TimeTableModel slaveTime, int col) {
		return slaveTime.getLastValue(col);
	}

	protected void createHeader() {
		header = new MigPanel();
		DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
		fillInTimeOptions(model);
		periods = new JComboBox<>(model);
		if (model.getIndexOf(selectedPeriod) < 0 && model.getSize() > 0) {
			selectedPeriod = model.getElementAt(0);
		}
		periods.setSelectedItem(selectedPeriod);
		periods.addActionListener(e -> {
			selectedPeriod = (String) periods.getSelectedItem();
			triggerUpdate();
		});
		header.add(periods, new CC().dockWest());
		sharedWrapper = new EyePanel();
		header.add(sharedWrapper, new CC().pushX().alignX("center"));
	}

	/**
	 * Fills the slices for the trailing periods; only called when the current period is "trailing".
	 * 
	 * @return true if slices were made
	 */
	protected boolean doCreateTrailing() {
		return false;
	}

	protected void fillInTimeOptions(DefaultComboBoxModel model) {
		model.addElement("yearly  ");
		model.addElement("quarterly  ");
		model.addElement("monthly  ");
	}

	@Override
	protected void init() {
		content = new EyeBorderPanel();
		createHeader();
		content.add(header, BorderLayout.NORTH);
		chartPanel = new EyePanel(new BorderLayout());
		content.add(chartPanel, BorderLayout.CENTER);
		add(content);
	}

	/**
	 * Cuts the chart's range into slices of the current period, starting at the period containing the range
	 * begin.
	 */
	protected void setupTime() {
		currentPeriod = selectedPeriod;
		slaveTime = new TimeTableModel(getModel().getTable());
		slices.clear();
		TimeChartVodel chartVodel = view.getVodel();
		Date begin = chartVodel.range.getBeginDate();
		Date end = chartVodel.range.getEndDate();
		if (currentPeriod.startsWith("trailing")) {
			doCreateTrailing();
			return;
		}
		Calendar cal = Calendar.getInstance();
		Date pureBegin = new Date(begin.getTime());
		DateUtil.makePure(pureBegin);
		cal.setTime(pureBegin);
		int field;
		int step = 1;
		switch (currentPeriod) {
		case "yearly  ":
			cal.set(Calendar.DAY_OF_YEAR, 1);
			field = Calendar.YEAR;
			sliceFormat = new SimpleDateFormat("yyyy");
			break;
		case "quarterly  ":
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) / 3 * 3);
			field = Calendar.MONTH;
			step = 3;
			sliceFormat = new QuarterFormat();
			break;
		case "monthly  ":
			cal.set(Calendar.DAY_OF_MONTH, 1);
			field = Calendar.MONTH;
			sliceFormat = new SimpleDateFormat("MMM yyyy");
			break;
		case "weekly  ":
			cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
			field = Calendar.WEEK_OF_YEAR;
			sliceFormat = new SimpleDateFormat("MMM d yyyy");
			break;
		default:
			field = Calendar.DAY_OF_YEAR;
			sliceFormat = new SimpleDateFormat("MMM d yyyy");
			break;
		}
		while (!cal.getTime().after(end)) {
			slices.add(cal.getTime());
			cal.add(field, step);
		}
	}

	@Override
	protected void update() {
		chartPanel.removeAll();
		setupTime();
	}

	private static final class QuarterFormat extends DateFormat {
		@Override
		public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			return toAppendTo.append("Q").append(cal.get(Calendar.MONTH) / 3 + 1).append(" ")
					.append(cal.get(Calendar.YEAR));
		}

		@Override
		public Date parse(String source, ParsePosition pos) {
			return null;
		}
	}
}
