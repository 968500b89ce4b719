/*
 * Builds and rebuilds a scatter chart panel that plots two columns of the view's source table
 * against each other, with an optional color column and a chosen regression type.
 * createScatterChart checks the axis and color choices stored in the vodel and falls back to
 * defaults when they are not usable. It then builds a ScatterChartModel through createChartModel
 * and getAxis and swaps a new ScatterChart into the content panel. The header controls built in
 * setupHeader change the shared fields threshold and alphaIndex and then trigger a rebuild.
 * getAxis reads the checkbox that setupHeader creates, so init must run before any chart is built.
 */
package eye.swing.treemap;

import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.DefaultNumericTickCalculator;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.util.Pair;
import com.jidesoft.treemap.TreeMapField;

import eye.EyeConstants;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.SwingRenderingService;
import eye.swing.common.graph.ScatterChart;
import eye.swing.common.graph.ScatterChartModel;
import eye.swing.common.graph.ScatterPoint;
import eye.swing.pick.PickMapView;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableUtil;
import eye.transfer.EyeType;
import eye.util.NumberUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.util.swing.EyeBalloonTip;
import eye.util.swing.ImageUtil;
import eye.vodel.common.TickerMapVodel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Supplier;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;

@SuppressWarnings("serial")
public class ScatterChartSlave extends PickMapSlave {

	public ScatterChart scatterChart;
	public JLabel details;
	EyeBalloonTip linePopup;
	JCheckBox ignoreOutliers;

	private ScatterChartModel chartModel;

	/**
	 * A value of -1 means no transparency has been picked yet, so the chart uses 0.6. The first
	 * click of the transparency button moves it to index 0 (0.05), and it wraps back to 0 after
	 * 0.8.
	 */
	private int alphaIndex = -1;

	private final float alphaChoices[] = { 0.05f, 0.1f, 0.2f, 0.4f, 0.8f };

	/**
	 * Percent of sorted values cut from each end when outliers are ignored. A right click cycles
	 * it through 1, 5 and 10.
	 */
	private int threshold = 1;

	int labelCol;

	public ScatterChartSlave(final TickerMapView view) {
		super(view, view.getLabelPrefix() + "Scatter", "scatter-chart.png");
		DEBUG = false;
		// Sets cubic regression only when the vodel holds no choice, so an existing selection is
		// kept.
		if (vodel.scatterRegression.getValue() == null) {
			vodel.scatterRegression.setValue("cubic", false);
		}
	}

	public void createScatterChart(boolean userInput) {

		if (scatterChart != null) {
			// The old chart is removed first. Every early return below therefore leaves the panel
			// with no chart at all.
			content.remove(scatterChart);
			scatterChart = null;
		}

		String xAxis = vodel.scatterChartX.getValue();
		String yAxis = vodel.scatterChartY.getValue();
		String color = vodel.scatterChartColor.getValue();
		/** drop selections that are no longer shown in the drop down */
		if (!view.showInDropDown(xAxis)) {
			// A null x axis triggers the fallback search further down.
			xAxis = null;
		}
		if (!view.showInDropDown(color)) {
			vodel.scatterChartColor.setValue(EyeConstants.UNUSED, false);
		}

		/** fall back to score for the y axis */
		if (!view.showInDropDown(yAxis)) {
			yAxis = "score";
			vodel.scatterChartY.setValue(yAxis, false);
		}

		final EyeTable table = vodel.getSource().getTable();
		if (xAxis != null) {
			if (!table.containsColumn(xAxis)) {
				xAxis = null;
			}
		}

		// The fallback order is: the first Float column in the pick view's popup filter, then
		// MarketCap if it has values, then Trading_Days, then the table's last column.
		if (xAxis == null) {

			/** pick first float column in filteredbyPopup */
			if (view instanceof PickMapView) {
				PickMapView pm = (PickMapView) view;
				TreeMapField cand = null;
				// Columns are visited in the iterator's order, and the first Float column wins. If
				// there is none, xAxis stays null for the next fallback.
				COLS: for (Iterator<?> i = pm.filteredByPopup.iterator(); i.hasNext();) {
					cand = (TreeMapField) i.next();
					int index = cand.getIndex();
					EyeType type = view.getTable().getColumnTypes().get(index);
					if (type.equals(EyeType.Float)) {
						xAxis = cand.getName();
						break COLS;
					}
				}
			}

			/** else pick mcap, trading days or the last column */
			if (xAxis == null) {
				if (EyeTableUtil.hasValue(table, "MarketCap")) {
					xAxis = "MarketCap";
				} else if (table.containsColumn("Trading_Days")) {
					xAxis = "Trading_Days";
				} else
					xAxis = table.getColumnNames().get(table.getColumnCount() - 1);
			}
			vodel.scatterChartX.setValue(xAxis, false);
		}

		if (xAxis.equals(yAxis)) {
			// Only user-triggered rebuilds report the clash. Header-triggered rebuilds pass false
			// and fail silently.
			if (userInput) {
				SwingRenderingService.get().report("Scatter Charts must have distinct values for x and y");
			}
			return;
		}

		chartModel = createChartModel(xAxis, yAxis);

		// Score values are shown as percentages, so the line popup adds a percent sign to the y
		// value.
		final String maybeYPercent = yAxis.equals("score") ? "%" : "";

		scatterChart = new ScatterChart(vodel.scatterRegression.getValue()) {

			@Override
			public void createPopupContent() {
				assert scatterChart == this;

				ChartModel gModel = scatterChart.nearest;

				if (!isShowing())
					return;
				// The chart's nearest model is either the points model or a regression line model.
				// Points drive the view's own popup, while a line gets the rise/run balloon.
				if (gModel == null) {
					Log.warning("What happened to our model?");
					return;
				}

				if (gModel instanceof ScatterChartModel) {

					tip = view.popup;
					ScatterPoint point = (ScatterPoint) scatterChart.selection.getSelected();
					// Moves the view's current value to the selected point's row, and hides the
					// line balloon.
					view.setValue(vodel.getSource(), point.index);
					linePopup.setVisible(false);
				} else {
					view.popup.setVisible(false);
					double x = (selection.getSelected().getX().position());
					double y = (selection.getSelected().getY().position());
					double x0 = gModel.getPoint(0).getX().position();
					double y0 = gModel.getPoint(0).getY().position();
					// The slope runs from the line's first point to the selected point.
					double slope = NumberUtil.calcSlope(x0, x, y0, y);
					linePopup.setContent(new JLabel(String.format("<HTML>Point: (%s, %s), Rise/Run %s;",
							NumberUtil.formatWithUnits(x), NumberUtil.formatWithUnits(y) + maybeYPercent, NumberUtil
									.formatWithUnits(slope))));
					tip = linePopup;
				}
			}
		};

		// Built after the anonymous chart, which is fine because createPopupContent only reads
		// linePopup when a popup is shown later.
		linePopup = new EyeBalloonTip();
		linePopup.setColor(Color.blue);
		linePopup.setContent(new JLabel("<HTML>Represents a  regression line"));

		if (yAxis.equals("score"))
			chartModel.yAxis.setLabel(getReturnLabel());

		scatterChart.chartModel = chartModel;
		float alpha = alphaIndex >= 0 ? alphaChoices[alphaIndex] : 0.6f;
		scatterChart.configureChart(chartModel.xAxis, chartModel.yAxis, vodel.getSource(), alpha);

		content.add(scatterChart, BorderLayout.CENTER);

		if (isShowing())
			refresh();
	}

	public void init() {
		super.init();
		setupHeader();
		startUpdate();

		dock.setScreenshot(() -> {
			// dont capture graphics if the required data hasn't been set
			if (chartModel != null && chartModel.getYRange().size() > 0) {
				return content;
			} else {
				return null;
			}
		});
	}

	@Override
	public void setOutOfDate(boolean dirty) {
		super.setOutOfDate(dirty);
		// A stale chart is disabled until the next rebuild clears the dirty flag.
		if (scatterChart != null) {
			scatterChart.setEnabled(!dirty);
		}
	}

	public void setTooltipOnOutliers() {
		ignoreOutliers.setToolTipText("<HTML> Throw out results in the top and bottom " + threshold + "% <br> <i>Right click to cycle through 1%,5%,10%");
	}

	@Override
	public void update() {
		createScatterChart(true);
	}

	protected ScatterChartModel createChartModel(String xAxis, String yAxis) {
		ScatterChartModel model = new ScatterChartModel("scatter chart", vodel.getSource());

		model.xAxis = getAxis(xAxis);
		model.yAxis = getAxis(yAxis);
		String colorModel = vodel.scatterChartColor.getValue();

		// This local labelCol shadows the field, and the field is left untouched.
		int labelCol = vodel.getSource().findColumn("Ticker");
		model.populate(vodel.getSource().findColumn(xAxis), vodel.getSource().findColumn(yAxis), labelCol, colorModel);
		return model;
	}

	/** not trivial since it handles ignore outliers */
	private Axis getAxis(String col) {
		double startValue;
		double endValue;

		if (ignoreOutliers.isSelected()) {

			// Arrays.sort on doubles places NaN after every number. That is why the loop below
			// walks back from the end past any NaN values.
			double[] x = vodel.getSource().createDoubleColumn(col);

			Arrays.sort(x);

			// find a valid end value;
			int endCol = x.length;
			endValue = Double.NaN;

			while (Double.isNaN(endValue)) {
				--endCol;
				// An all-NaN column throws before any element is read.
				if (endCol < 0) {
					endValue = 100.0;
					throw new UserException("No usable points can be plotted using column " + col, true);
				}
				endValue = x[endCol];
			}

			// Integer division means trimming starts only once enough points exist. For example,
			// with 200 valid values at 1%, ignore = 200/100 = 2, so the axis spans x[2] to x[197].
			// With 50 values at 1%, ignore is 0 and nothing is cut.
			int ignore = (threshold * (endCol + 1)) / 100;
			// start value
			int startCol = ignore;
			//use ignore for endcol to cut off other end
			endCol -= ignore;
			startValue = x[startCol];
			endValue = x[endCol];
		} else {
			Pair<Double, Double> range = vodel.getRange(col);
			if (range == null) {
				// No range for the column means there is no data to plot, so this aborts with a
				// user message.
				throw new UserException("Uh oh, we do not have enough data points to create a scatter chart.", true);
			}
			startValue = range.getFirst();
			endValue = range.getSecond();

			int startCol = 0;
			int endCol = vodel.getTable().getRowCount() - 1;
		}

		{
			// pad out the endpoints
			double diff = Math.abs(endValue - startValue);
			// Adds 10% of the span to each side. For example, 0.5 to 10 gives diff 9.5 and pad
			// 0.95, and because the start lies between 0 and the span, the axis becomes -0.95 to
			// 11. As a second case, 20 to 30 gives pad 1 and an axis of 19 to 31, floored and
			// ceiled.
			double pad = diff * 0.10f;
			if (startValue > 0 && startValue < diff) {
				/** means that the data hasnt been split out from zero */
				startValue = -pad;
				endValue = Math.ceil(endValue + pad);
			} else {
				startValue = startValue - pad;
				endValue = endValue + pad;
				if (diff > 1) {
					/** round out the limits when the range is wide enough */
					startValue = Math.floor(startValue);
					endValue = Math.ceil(endValue);
				}
			}
		}
		// the axis needs distinct end points
		// (ie one point with one x val and one yvalue)
		if (startValue == endValue) {
			// A zero span gets zero padding, so it is widened by 1 on each side. A single value of
			// 5 becomes an axis from 4 to 6.
			startValue -= 1;
			endValue += 1;
		}

		Axis axis = new Axis(startValue, endValue);

		String colLabel = "<HTML>" + view.emitHtmlLabel(col);
		axis.setLabel(colLabel);
		// The cast relies on the axis's default tick calculator being a
		// DefaultNumericTickCalculator.
		DefaultNumericTickCalculator calc = (DefaultNumericTickCalculator) axis.getTickCalculator();
		calc.setNumberFormat(NumberUtil.UNIT_FORMAT);
		return axis;
	}

	// init methods
	private void setupHeader() {
		TickerMapVodel vodel = view.getVodel();
		// Outliers are ignored by default only when the source has more than 10 rows, since small
		// sets would lose few or no points.
		boolean ignoreByDefault = vodel.getSource().getRowCount() > 10;
		ignoreOutliers = new JCheckBox("<HTML>Ignore <br>Outliers", ignoreByDefault);
		setTooltipOnOutliers();

		ignoreOutliers.setBackground(ColorService.transparent);
		ignoreOutliers.setOpaque(false);
		ignoreOutliers.setForeground(Color.decode(ColorService.mapToolbarLabel));
		ignoreOutliers.addActionListener((e) -> {
			// Rebuilding with false means an x equal to y clash is not reported for this toggle.
			createScatterChart(false);
		});

		ignoreOutliers.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a right click cycles the threshold. The tooltip and the chart are both
				// refreshed so they show the new percentage.
				if (SwingUtilities.isRightMouseButton(e)) {
					if (threshold == 1) {
						threshold = 5;
					} else if (threshold == 5) {
						threshold = 10;
					} else
						threshold = 1;
					setTooltipOnOutliers();
					createScatterChart(false);
				}
			}
		});

		// The supplier hands out a fresh CC for each component, because cell() changes the
		// constraint it is called on.
		Supplier<CC> c = () -> new CC().width("80px").growX().growY().growPrioX(0).gapAfter("5:10:20");
		header.add(new MapAxisButton(vodel.scatterChartX, this), c.get().cell(0, 0));
		header.add(new MapAxisButton(vodel.scatterChartY, this), c.get().cell(1, 0));
		header.add(new MapColorButton(vodel.scatterChartColor, this), c.get().cell(5, 0));
		header.add(sharedWrapper, new CC().growPrioX(1000).alignX("center").cell(2, 0).pushX());

		header.add(ignoreOutliers, new CC().spanY());
		header.add(new RegressionButton(vodel.scatterRegression, this), c.get());

		// If the icon fails to load, a warning is logged and the header simply lacks the
		// transparency button.
		try {
			ImageIcon icon = ImageUtil.getIcon("transparent.jpg", 20);
			EyeButton transparent = new EyeButton(icon,
					"<HTML>Adjust Transparency of dots <br> Will cycle between 0.1 to 1") {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Steps through alphaChoices and wraps to the first entry, then rebuilds the
					// chart so the new alpha is applied.
					alphaIndex++;

					if (alphaIndex >= alphaChoices.length)
						alphaIndex = 0;
					ScatterChartSlave.this.update();
				}

			};
			header.add(transparent, new CC().gapBefore("0:10:10").gapAfter("0:10:10"));
		} catch (Throwable t) {
			Log.warning(t);
		}
	}

}
