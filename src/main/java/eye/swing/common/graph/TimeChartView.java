/*
 * Builds and keeps up the chart of a TimeChartVodel. display lays out the chart panel and a lower
 * panel with the shared range widget and the layer selector, hooks range changes, then calls
 * doUpdate. doUpdate kills any old chart and builds a new one with a line per shown column:
 * primary columns go on a percent axis, and others go on their own axis when the source has a
 * range for them. It then builds the legend, reapplies hidden lines and the current layer, and
 * creates or refreshes the three slaves. Hidden lines are kept as models, which are cleared on
 * each rebuild, and as names, which persist; ignored outlier counts are kept by name.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.NumericAxis;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.chart.util.Pair;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;

import eye.client.yaml.TimeTableModel;
import eye.swing.AbstractView;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.Sizes;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.UserException;
import eye.vodel.common.graph.TimeChartVodel;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

/**
 * Draws a {@link TimeChartVodel}: one line per column of its time table, a legend, and the shared date range
 * below. Slaves in other docks break the same data down by period, compare tilts and report highlights.
 */
public class TimeChartView extends AbstractView<TimeChartVodel> implements VodelRefreshEvent.VodelRefreshHandler {
	/** hides the panel below the chart (the shared date range), for screenshots */
	public static boolean SUPRESS_LOWER_PANEL;

	public TimeChart chart;
	public EyePanel chartPanel;
	public Axis yAxis;
	public MarkPoint markPoint;
	public EyeButton clearMarkPoint;
	/** row of the point last shown in the tip */
	public int curIndex;
	/** the layer shown; 0 shows every layer */
	public int curLayer = TimeChartModel.DEFAULT_LAYER;
	/** lines the user hid */
	public final List<TimeChartModel> hidden = new ArrayList<>();
	/** widgets shared with the slaves (the date range); the shown slave holds them */
	public EyePanel shared;
	public TimeBreakdownSlave breakdownSlave;
	public TiltSlave tiltSlave;
	public ReportSlave reportSlave;
	public boolean supressIndicators;
	public TimeChartLegend legend;

	/**
	 * Built in display but only added when SUPRESS_LOWER_PANEL is false.
	 */
	private EyePanel lowerPanel;
	private EyePanel layerHolder;
	/**
	 * Styles are kept by column name, so a line keeps its color across rebuilds.
	 */
	private final Map<String, ChartStyle> styles = new HashMap<>();
	/**
	 * Unlike hidden, this survives doUpdate, which hides these names again on the new models.
	 */
	private final Set<String> hiddenNames = new HashSet<>();
	/**
	 * Per column name, how many outliers to leave out; each ignore call raises it by one step, and
	 * un-ignoring drops it.
	 */
	private final Map<String, Integer> ignoredOutliers = new HashMap<>();

	public void addButtons(EyePanel buttons, TimeChartModel model) {
		buttons.add(createHideLineButton(model));
	}

	public JComponent configureForScreenshot() {
		if (lowerPanel != null) {
			lowerPanel.setVisible(false);
		}
		if (legend != null) {
			legend.configureForScreenshot();
		}
		return chartPanel;
	}

	public EyeButton createHideLineButton(final ChartModel line) {
		return new EyeButton("Hide line") {
			@Override
			public void actionPerformed(ActionEvent e) {
				chart.tip.setVisible(false);
				hideLine((TimeChartModel) line);
			}
		};
	}

	/**
	 * The tip content for a point: its date and the value of each shown line on that date.
	 */
	public EyePanel createTooltip(int index, TimeChartModel model) {
		TimeTableModel source = vodel.getSource();
		Object x = source.getValueAt(index, model.getXColumn());
		StringBuilder html = new StringBuilder(Sizes.getScaledHTMLHeader());
		html.append("<h2>").append(model.label).append("</h2>");
		html.append(DateUtil.format(x)).append("<table>");
		// One row for each non-hidden line, read at the same row index, since each line has
		// exactly one point per row.
		for (ChartModel m : chart.getModels()) {
			if (!(m instanceof TimeChartModel) || hidden.contains(m)) {
				continue;
			}
			TimeChartModel line = (TimeChartModel) m;
			String color = ColorService.getHTML(line.style.getLineColor());
			html.append("<tr><td><font color=").append(color).append(">").append(line.label)
					.append("</font></td><td>").append(formatValue(line, index)).append("</td></tr>");
		}
		html.append("</table>");
		// markedIndex is checked against the current row count because the table may have shrunk
		// since it was marked.
		if (markPoint.isMarked() && markPoint.markedIndex < source.getRowCount()) {
			Object marked = source.getValueAt(markPoint.markedIndex, model.getXColumn());
			// A non-number cell gives NaN, and so does the change. Example: 12.5 now and 10 then
			// shows 2.5.
			double now = toDouble(source.getValueAt(index, model.getColumn()));
			double then = toDouble(source.getValueAt(markPoint.markedIndex, model.getColumn()));
			html.append("<p>Change since ").append(DateUtil.format(marked)).append(": ")
					.append(ObjectUtil.format(now - then)).append("</p>");
		}
		EyePanel panel = new MigPanel();
		panel.setBackground(null);
		panel.add(new JLabel(html.toString()));
		extraTooltipContent(panel, index);
		// The panel becomes the tip's content as well as being returned.
		chart.tip.setContent(panel);
		return panel;
	}

	@Override
	public void display() {
		setLayout(new BorderLayout());
		chartPanel = new EyeBorderPanel();
		add(chartPanel, BorderLayout.CENTER);
		shared = new EyePanel();
		// Slaves take the shared panel's widgets when they show, and the dock listener in setDock
		// puts them back here.
		shared.add(ensureWidget(vodel.range));
		layerHolder = new EyePanel();
		lowerPanel = new EyePanel(new FlowLayout(FlowLayout.CENTER));
		lowerPanel.add(shared);
		lowerPanel.add(layerHolder);
		if (!SUPRESS_LOWER_PANEL) {
			add(lowerPanel, BorderLayout.SOUTH);
		}
		markPoint = new MarkPoint();
		clearMarkPoint = new EyeButton("Clear mark") {
			@Override
			public void actionPerformed(ActionEvent e) {
				markPoint.markedIndex = -1;
				chart.tip.setVisible(false);
			}
		};
		// Registered once here; doUpdate rebuilds the chart without adding a handler again.
		vodel.range.addValueChangeHandler(event -> onRangeChange());
		doUpdate();
	}

	public ChartStyle getStyle(String name) {
		ChartStyle style = styles.get(name);
		if (style == null) {
			// Created on first use with a color ColorService picks for this table and name.
			Color color = ColorService.get().getColorFor(vodel.getSource().getTable(), name, this);
			style = new ChartStyle(color);
			style.setLinesVisible(true);
			style.setPointsVisible(false);
			styles.put(name, style);
		}
		return style;
	}

	public void hideLine(TimeChartModel line) {
		if (!hidden.contains(line)) {
			hidden.add(line);
		}
		// Recording the name lets the hide survive the next doUpdate.
		hiddenNames.add(line.getName());
		line.style.setLinesVisible(false);
		if (line.legendLabel != null) {
			line.legendLabel.setVisible(false);
		}
		chart.repaint();
	}

	@Override
	public void onRefresh(VodelRefreshEvent e) {
		// Compares propName by identity; any other refresh is ignored.
		if (e.propName == VodelRefreshEvent.DATA || e.propName == VodelRefreshEvent.RENDER) {
			doUpdate();
		}
	}

	@Override
	public void setDock(EyeDock dock) {
		// The same dock is passed again when it takes this view as its content, so that call must
		// not add a second listener.
		if (dock == getDock()) {
			// set again when the dock takes the view as its content
			return;
		}
		super.setDock(dock);
		dock.setDefaultListener(new DockableFrameAdapter() {
			@Override
			public void dockableFrameActivated(DockableFrameEvent e) {
				// take the shared widgets back from the slave that showed last
				shared.removeAll();
				shared.add(ensureWidget(vodel.range));
				// Index 0 puts the range back in front of the layer selector.
				lowerPanel.add(shared, 0);
				lowerPanel.refresh();
			}

			@Override
			public String toString() {
				return "take shared widgets for " + TimeChartView.this;
			}
		});
	}

	/**
	 * Leaves out (or puts back) the values of a line farthest from its median: 1% of them per call if it has
	 * more than 100 distinct values, otherwise one.
	 */
	public void setIgnoreOutliers(TimeChartModel line, boolean ignore) {
		String name = line.getName();
		if (ignore) {
			// The step is based on the current distinct values. Example: 250 distinct values give
			// 2 per call, so two calls leave out 4; 80 distinct values give 1.
			int step = TimeChartModel.outlierStep(line.countUniqueValues());
			ignoredOutliers.put(name, ignoredOutliers.getOrDefault(name, 0) + step);
		} else {
			ignoredOutliers.remove(name);
		}
		chart.tip.setVisible(false);
		// A full rebuild is needed because each line reads its outlier count when it is built.
		doUpdate();
	}

	public void setLayer(int layer) {
		curLayer = layer;
		for (ChartModel m : chart.getModels()) {
			if (m instanceof TimeChartModel) {
				TimeChartModel line = (TimeChartModel) m;
				// A line shows only if the user did not hide it and it is in the chosen layer, or
				// the layer is 0.
				boolean visible = !hidden.contains(line) && (layer == 0 || line.getLayer() == layer);
				line.style.setLinesVisible(visible);
				if (line.legendLabel != null) {
					line.legendLabel.setVisible(visible);
				}
			}
		}
		chart.repaint();
	}

	public void setLayers(TimeChartLegend.LayersSet layers) {
		layerHolder.removeAll();
		layerHolder.add(layers);
		// Applies the current layer again so the new selector and the lines agree.
		setLayer(curLayer);
	}

	public void setOutOfDate(boolean outOfDate) {
		if (dock != null) {
			dock.setOutOfDate(outOfDate);
		}
		if (chart != null) {
			chart.setEnabled(!outOfDate);
		}
		if (breakdownSlave != null) {
			breakdownSlave.setOutOfDate(outOfDate);
		}
		if (tiltSlave != null) {
			tiltSlave.setOutOfDate(outOfDate);
		}
	}

	public void showAllLines() {
		// Each hidden line is put back in the legend; setLayer then shows the lines that are in
		// the current layer.
		for (TimeChartModel line : hidden) {
			if (legend != null) {
				legend.showLine(line);
			}
		}
		hidden.clear();
		hiddenNames.clear();
		setLayer(curLayer);
	}

	/** Makes sure the chart is built and showing, as a screenshot needs it */
	public void verifyChartAvailable() {
		// Rebuilds when there is no chart or the chart has been taken off its panel.
		if (chart == null || chart.getParent() == null) {
			doUpdate();
		}
		if (chart == null) {
			// doUpdate leaves chart null when there is no data.
			throw new UserException("There is no chart data to show for " + vodel.getLabel(), true);
		}
		chart.setVisible(true);
		chartPanel.validate();
	}

	/**
	 * Html summary of the chart: the return of each primary line over the shown range.
	 */
	protected String createHighlightReport() {
		TimeTableModel source = vodel.getSource();
		StringBuilder html = new StringBuilder(Sizes.getScaledHTMLHeader());
		html.append("<h2>").append(vodel.getLabel()).append("</h2><p>")
				.append(DateUtil.format(vodel.range.getBeginDate(), vodel.range.getEndDate())).append("</p><table>");
		for (int col : vodel.getColumns()) {
			// Only primary, non-hidden columns are listed, each with its last value as a percent.
			if (source.isPrimary(col) && !vodel.isHiddenColumn(col)) {
				html.append("<tr><td>").append(source.getColumnLabel(col)).append("</td><td>")
						.append(NumberUtil.formatAsPercent(source.getLastValue(col))).append("</td></tr>");
			}
		}
		return html.append("</table>").toString();
	}

	protected void createSlaves() {
		String title = vodel.getLabel();
		breakdownSlave = new TimeBreakdownSlave(this, title + " by Period");
		tiltSlave = new TiltSlave(this, title);
		reportSlave = new ReportSlave(this, title + " Report");
	}

	protected void doRightContext(MouseEvent e) {
		JPopupMenu menu = new JPopupMenu();
		JMenuItem all = new JMenuItem("Show all lines");
		all.addActionListener(event -> showAllLines());
		menu.add(all);
		JMenuItem reset = new JMenuItem("Show all dates");
		// Setting the range to the full data span fires the range handler, which redraws the
		// chart.
		reset.addActionListener(event -> vodel.range.setValue(vodel.range.dataLow.getValue(),
				vodel.range.dataHigh.getValue(), true));
		menu.add(reset);
		menu.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * Rebuilds the chart from the vodel's table.
	 */
	protected void doUpdate() {
		TimeTableModel source = vodel.getSource();
		chartPanel.removeAll();
		if (chart != null) {
			// The old chart is killed before the new one replaces it.
			chart.kill();
		}
		// The hidden models belong to the old chart; hiddenNames is reapplied to the new lines
		// below.
		hidden.clear();
		if (source == null || source.getTable() == null || source.getRowCount() == 0) {
			chart = null;
			chartPanel.add(new JLabel("No data to chart yet"), BorderLayout.CENTER);
			chartPanel.refresh();
			return;
		}
		// Must run before the axis is built from the vodel's min and max y.
		vodel.updateRangeForPrimaryCols();
		chart = new TimeChartForVodel(this);
		// The y range is fixed from the vodel rather than fitted to the lines.
		chart.setAutoRanging(false);
		NumericAxis primary = new NumericAxis(vodel.getMinY(), vodel.getMaxY());
		primary.setNumberFormat("#.#'%'");
		yAxis = primary;
		chart.configureChart(yAxis, source, source.getFirstDate(), source.getLastDate());
		for (int col : vodel.getColumns()) {
			if (vodel.isHiddenColumn(col)) {
				continue;
			}
			String name = source.getColumnName(col);
			// Outlier counts are looked up by name because each rebuild makes new line objects.
			TimeChartModel line = new TimeChartModel(source, col, ignoredOutliers.getOrDefault(name, 0));
			line.style = getStyle(name);
			line.style.setLinesVisible(true);
			// Primary columns always use the main axis. A secondary column whose name has no range
			// in the source falls back to it too.
			Pair<Double, Double> range = source.isPrimary(col) ? null : source.getRange(name);
			if (range == null) {
				chart.addModel(line, yAxis, line.style);
			} else {
				Axis aux = chart.addYAxis(range, line.style.getLineColor(), name, line);
				chart.addModel(line, aux, line.style);
			}
		}
		chart.addAdjustTimer();
		chartPanel.add(chart, BorderLayout.CENTER);
		legend = new TimeChartLegend(this);
		if (legend.indicatorLegend != null && legend.indicatorLegend.label != null) {
			legend.indicatorLegend.init();
		}
		for (ChartModel m : chart.getModels()) {
			if (m instanceof TimeChartModel && hiddenNames.contains(m.getName())) {
				hideLine((TimeChartModel) m);
			}
		}
		setLayer(curLayer);
		// The slaves are created on the first build that has data; later builds only trigger their
		// updates.
		if (breakdownSlave == null) {
			createSlaves();
		} else {
			breakdownSlave.triggerUpdate();
			tiltSlave.triggerUpdate();
			reportSlave.triggerUpdate();
		}
		chartPanel.refresh();
	}

	/** Hook for more tip content about the row */
	protected void extraTooltipContent(EyePanel panel, int index) {
	}

	/**
	 * The range asked for is outside of the data we have: get new data.
	 */
	protected void triggerUpdate() {
		setOutOfDate(true);
		Env.getPage().setOutOfDate(true);
		Env.getDataService().update();
	}

	private String formatValue(TimeChartModel line, int index) {
		Object value = vodel.getSource().getValueAt(index, line.getColumn());
		if (vodel.getSource().isScaled(line.getColumn())) {
			return NumberUtil.formatAsPercent(value);
		}
		return ObjectUtil.format(value);
	}

	private void onRangeChange() {
		TimeTableModel source = vodel.getSource();
		if (chart == null || source == null) {
			return;
		}
		Date begin = vodel.range.getBeginDate();
		Date end = vodel.range.getEndDate();
		// A range reaching past the loaded data, in milliseconds, asks for new data; otherwise the
		// chart is only re-ranged.
		if (begin.getTime() < source.getFirstDataDate() || end.getTime() > source.getLastDataDate()) {
			triggerUpdate();
		} else {
			chart.setRange(begin, end, true);
		}
	}

	private static double toDouble(Object value) {
		return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
	}

	/**
	 * Marks the point shown in the tip; later tips show the change since it.
	 */
	public class MarkPoint extends EyeButton {
		private TimeChartModel model;
		private int index = -1;
		/**
		 * -1 means no mark. The field is package-private, so the clear-mark button can reset it.
		 */
		int markedIndex = -1;

		public MarkPoint() {
			super("Mark point");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Marks the row setModel stored last, which is the point shown in the tip.
			markedIndex = index;
			chart.tip.setVisible(false);
		}

		public boolean isMarked() {
			return markedIndex >= 0;
		}

		public void setModel(TimeChartModel model, int index) {
			this.model = model;
			this.index = index;
			setToolTipText(model == null ? null : "Mark this date of " + model.label);
		}
	}

	/**
	 * Shows the chart's highlight report in its own dock.
	 */
	public static class ReportSlave extends TimeChartSlave {
		private JEditorPane report;

		ReportSlave(TimeChartView view, String title) {
			super(view, title, "report.png");
		}

		@Override
		protected void init() {
			content = new EyeBorderPanel();
			report = new JEditorPane("text/html", "");
			report.setEditable(false);
			content.add(new JScrollPane(report));
			add(content);
		}

		@Override
		protected void update() {
			updateReport("");
		}

		/**
		 * Shows the report with the given html in front, and returns the whole html.
		 */
		public String updateReport(String prefix) {
			// The report may be asked for before this slave has been initialized, so it
			// initializes itself here.
			if (!inited) {
				inited = true;
				init();
			}
			// The caller's html goes in front of the chart's highlight report, and the whole text
			// is returned.
			String html = prefix + view.createHighlightReport();
			report.setText(html);
			return html;
		}
	}
}
