/*
 * Plots one point per time period of a two-column comparison, using the period's value for one
 * column as x and for the other as y. update keeps the two chosen columns valid against the
 * current data, splits the time slices into consecutive periods through createChartModel and
 * createPoint, and then builds a new ScatterChart whose popup describes points, the regression
 * line or the neutral line. The axis choices are kept in the view's vodel text boxes, and changing
 * one of them triggers a full update. When both columns are scaled, points are coloured by their
 * x-minus-y difference and a y=x line is added.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.ZeroAlignedAutoRanger;
import com.jidesoft.chart.annotation.AutoPositionedLabel;
import com.jidesoft.chart.axis.AxisPlacement;
import com.jidesoft.chart.axis.NumericAxis;
import com.jidesoft.chart.fit.LineFitter;
import com.jidesoft.chart.fit.Polynomial;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.interval.OpenInterval;
import com.jidesoft.palette.FixedPalette;
import com.jidesoft.palette.InterpolatedPalette;
import com.jidesoft.palette.Palette;
import com.jidesoft.range.Positionable;

import eye.swing.ColorGen;
import eye.swing.ColorService;
import eye.swing.Sizes;
import eye.swing.treemap.EyeSimpleColorMap;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.common.graph.TimeChartVodel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Date;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;

/**
 * Scatter chart comparing the returns of two columns over a series of time
 * periods.
 */
public class TiltSlave extends TimePeriodSlave {

	private static final int DEFAULT_X = 1;
	private static final int DEFAULT_Y = 2;

	private ScatterChart chart;
	private int xCol;
	private boolean xColScaled;
	private int yCol;
	private boolean yColScaled;
	EyeTableModel source;
	private ScatterChartModel scatterModel;

	private EyeSimpleColorMap colorMap;
	private ColorGen randomColors;

	TiltSlave(TimeChartView view, String title) {
		super(view, title + " Tilt", "scatter-chart.png");

		setLayout(new BorderLayout());

		DEBUG = false;
		createColors();

		// The period strings, trailing spaces included, must match the entries of
		// fillInTimeOptions and the cases in createPoint.
		selectedPeriod = "weekly  ";
	}

	@Override
	public void setOutOfDate(boolean dirty) {
		super.setOutOfDate(dirty);
		if (chart != null) {
			// An out-of-date chart is drawn in the disabled grey style until fresh data arrives.
			chart.setEnabled(!dirty);
		}
	}

	protected void createChartModel() {
		scatterModel = new ScatterChartModel("scatter chart", getModel());

		// n slice boundaries give n-1 periods, and periods with no rows are skipped. For example,
		// three boundaries produce at most two points, each starting the day after its opening
		// boundary.
		for (int i = 1; i < slices.size(); i++) {
			Date begin = slices.get(i - 1);
			Date end = slices.get(i);

			slaveTime.setRange(begin, end, true);
			if (slaveTime.getRowCount() != 0) {
				begin = DateUtil.addDays(begin, 1);
				createPoint(begin, end);
			}
		}

	}

	@Override
	protected void createHeader() {
		super.createHeader();
		yCol = setupButton(view.vodel.tiltY, DEFAULT_Y);
		xCol = setupButton(view.vodel.tiltX, DEFAULT_X);

	}

	@Override
	protected void fillInTimeOptions(DefaultComboBoxModel model) {
		model.addElement("yearly  ");
		model.addElement("quarterly  ");
		model.addElement("monthly  ");
		model.addElement("weekly  ");
		model.addElement("daily  ");
	}

	@Override
	protected String getSlaveToolTip() {
		return "<HTML>Compare Tilts<br/>";
	}

	@Override
	protected void update() {

		super.update();
		// an axis whose column the new data lacks takes its default column again, as in setupButton
		TimeChartVodel graph = view.vodel;
		// A column name the table no longer has is replaced by the default column, with no change
		// event fired.
		if (!getModel().getTable().getColumnNames().contains(graph.tiltX.getValue())) {
			graph.tiltX.setValue(getModel().getColumnName(DEFAULT_X), false);
		}
		if (!getModel().getTable().getColumnNames().contains(graph.tiltY.getValue())) {
			graph.tiltY.setValue(getModel().getColumnName(DEFAULT_Y), false);
		}
		xCol = getModel().findColumn(view.vodel.tiltX.getValue());
		xColScaled = getModel().isScaled(xCol);
		final String yColName = view.vodel.tiltY.getValue();

		yCol = getModel().findColumn(yColName);
		yColScaled = getModel().isScaled(yCol);

		// A new model and a new chart are built on every update rather than changing the existing
		// ones.
		createChartModel();

		createChart();
		if (xColScaled && yColScaled) {
			// add ave line
			createAverageLine();
		}

	}

	private void createAverageLine() {
		LineFitter fitter = LineFitter.getInstance();
		// The single coefficient is not read, because eval always returns x, so the line is y=x
		// across the x axis's output range.
		AverageLine line = new AverageLine(new double[] { 1 });
		ChartModel fittedLine = fitter.createModel(line,
				chart.getXAxis().getOutputRange(), 2);
		ChartStyle lineStyle = new ChartStyle(Color.gray, false, true);
		chart.addModel(fittedLine, lineStyle);
	}

	private NumericAxis createAxis(int col, boolean scaled, boolean yCol) {

		String label = getModel().getColumnLabel(col);

		AutoPositionedLabel widget = new AutoPositionedLabel("<HTML><Font color="
				+ ColorService.get().getHTMLColor(getModel().getTable(), col)
				+ "><b>" + label + "</font></b> <br/>" + selectedPeriod
				+ "returns");

		NumericAxis axis = new NumericAxis(widget);

		axis.setPlacement(AxisPlacement.FLOATING);
		// Scaled columns show ticks as percentages; the others use the unit format.
		if (scaled) {
			axis.setNumberFormat("#.#'%'");
		} else {
			axis.setNumberFormat(NumberUtil.UNIT_FORMAT);
		}
		return axis;
	}

	private void createChart() {
		NumericAxis xAxis = createAxis(xCol, xColScaled, false);
		NumericAxis yAxis = createAxis(yCol, yColScaled, true);

		chart = new ScatterChart(null) {

			@Override
			protected void createPopupContent() {

				ChartModel gModel = chart.nearest;
				if (gModel instanceof ScatterChartModel) {

					// The nearest model is a scatter model, so the selection is taken to be a
					// ScatterPoint.
					ScatterPoint point = (ScatterPoint) chart.selection
							.getSelected();
					EyePanel content = new EyePanel();
					String tooltip = createTooltip(point);

					content.add(new JLabel(tooltip));

					chart.tip.setContent(content);
				}

				else if (gModel == chart.fittedLine) {
					ChartPoint pointFirst = (ChartPoint) chart.fittedLine
							.getPoint(0);
					ChartPoint pointLast = (ChartPoint) chart.fittedLine
							.getPoint(chart.fittedLine.getPointCount() - 1);

					// The slope comes from the line's first and last points; for example, (0,0)
					// and (10,5) give 5/10 = 0.5.
					double yDif = pointLast.getY().position()
							- pointFirst.getY().position();
					double xDif = pointLast.getX().position()
							- pointFirst.getX().position();
					double slope = yDif / xDif;
					JLabel label = new JLabel("<HTML><b>Regression line</b><br/> Slope is "
							+ ObjectUtil.format(slope));
					chart.tip.setContent(label);
				} else {
					// ave line
					chart.tip.setContent(new JLabel("Neutral Line"));

				}

			}

			private String createTooltip(ScatterPoint point) {
				String format = Sizes.getScaledHTMLHeader() + "<h2>" + point.title + "</h2>";

				format += createToolTipForColumn(xCol,
						formatPosition(point.getX(), xColScaled));
				format += createToolTipForColumn(yCol,
						formatPosition(point.getY(), yColScaled));

				return format;
			}

			private String formatPosition(Positionable point, boolean isScaled) {
				if (isScaled) {
					return NumberUtil.formatAsPercent(point.position());
				}
				return NumberUtil.formatWithUnits(point.position());
			}
		};
		chart.chartModel = scatterModel;

		chartPanel.add(chart);

		chart.setLabelThreshhold(12);
		ZeroAlignedAutoRanger aRanger = new ZeroAlignedAutoRanger();
		// Both axes always include zero, so the quadrants around the origin stay visible.
		aRanger.setAlwaysIncludeXZero(true);
		aRanger.setAlwaysIncludeYZeros(true);
		chart.setAutoRanger(aRanger);
		chart.setAutoRanging(true);
		chart.configureChart(xAxis, yAxis, getModel(), 0.6f);
		// limitZoom runs after configureChart so the zoom limits are the auto-ranged axis ranges.
		chart.limitZoom();
		chart.update();
	}

	private void createColors() {
		// The split gives two endpoint colours, which the interpolated palette blends across the
		// interval from -10 to 20.
		String[] colorTexts = "FF0000 00FF08 ".split(" ");
		Color[] colors = new Color[colorTexts.length];
		int index = 0;
		for (String colorText : colorTexts) {
			colors[index++] = Color.decode("#" + colorText);
		}
		Palette pallet = new FixedPalette(colors);
		InterpolatedPalette blurred = new InterpolatedPalette(pallet);
		colorMap = new EyeSimpleColorMap(new OpenInterval(-10.0, 20.0), blurred);

		randomColors = new ColorGen(Color.blue, Color.GRAY, Color.GREEN,
				Color.YELLOW, Color.ORANGE, Color.PINK);
	}

	private void createPoint(Date calStart, Date calEnd) {

		double xScore = calculateReturn(slaveTime, xCol);
		double yScore = calculateReturn(slaveTime, yCol);

		ScatterPoint point = new ScatterPoint(scatterModel, xScore, yScore);
		if (xColScaled && yColScaled) {
			// When both columns are scaled, the colour follows how far x exceeds y. For example,
			// x=5 and y=2 map 3 into the -10 to 20 interval; otherwise each point takes the next
			// colour from the cycling generator.
			double color = xScore - yScore;
			assert colorMap != null;
			point.color = colorMap.getColor(color);
		} else {
			point.color = randomColors.next(this);
		}

		switch (currentPeriod) {
			// Periods of a month or longer are labelled by month; shorter ones use the full start
			// value.
			case "monthly  ":
			case "quarterly  ":
			case "yearly  ":
				point.label = DateUtil.monthFormat.format(calStart);
				break;
			default:
				point.label = ObjectUtil.format(calStart);
		}
		point.title = DateUtil.format(calStart, calEnd);
		scatterModel.addPoint(point);

	}

	private String createToolTipForColumn(int col, String content) {
		String label = getModel().getColumnLabel(col);
		return "<tr><td><font color="
				+ ColorService.get().getHTMLColor(getModel().getTable(), col)
				+ "><b>" + label + "</font></b> </td><td>" + content + "</td></tr></font>";
	}

	private int setupButton(TextBoxVodel box, int defaultCol) {
		int value;
		// A blank box gets the default column's name and index.
		if (box.getValue() == null) {
			box.setValue(view.vodel.getSource().getColumnName(defaultCol),
					false);

			value = defaultCol;
		} else {
			try {
				value = getModel().findColumn(box.getValue());
			} catch (EyeTable.ColumnNotFoundException ex) {
				// An unknown column name is cleared, and the recursive call then takes the default
				// branch, so the recursion happens only once.
				box.setValue(null, false);

				return setupButton(box, defaultCol);
			}
		}
		// Every call adds another axis button docked to the east of the header.
		header.add(new TiltAxisButton(box), new CC().dockEast().gapBefore("10").minWidth("80"));
		return value;
	}

	private static final class AverageLine extends Polynomial {
		private AverageLine(double[] coefficients) {
			super(coefficients);
		}

		public double eval(double x) {
			return x;
		}

	}

	private final class TiltAxisButton extends TableButton {
		private TiltAxisButton(TextBoxVodel box) {
			super(TiltSlave.this.view.vodel.getSource(), box, true, false);
		}

		@Override
		protected void select(int col) {
			// The chosen column index is not used here; update reads the new choice from the box's
			// value.
			triggerUpdate();
		}
	}
}
