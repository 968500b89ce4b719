/*
 * Draws a bar chart of the treemap's top-level categories and rebuilds it from scratch on every
 * update. It adds a SPY benchmark bar when one exists, then an "average" bar for the root, then
 * one bar per root child, widening min and max as each value is added to size the y axis. Each
 * category bar is shaded by how many rows it holds compared with an even split across categories.
 * When the extremes are both zero, an explanatory message takes the chart's place. The plotted
 * field is the column stored in the axis selector, falling back to the view's score.
 */
package eye.swing.treemap;

import com.jidesoft.chart.ChartColor;
import com.jidesoft.chart.axis.CategoryAxis;
import com.jidesoft.chart.axis.NumericAxis;
import com.jidesoft.chart.model.ChartCategory;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.model.Highlight;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.range.CategoryRange;
import com.jidesoft.range.NumericRange;
import com.jidesoft.treemap.AbstractTreeMapNode;
import com.jidesoft.treemap.TreeMapField;
import com.jidesoft.treemap.TreeMapModel;
import com.jidesoft.utils.ColorUtils;

import eye.page.stock.PickFilterPage;
import eye.service.stock.TickerTable;
import eye.swing.ColorService;
import eye.swing.GradientPanelUI;
import eye.swing.LazyAction;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.common.graph.BarChart;
import eye.swing.pick.PickMapView;
import eye.swing.widget.EyePanel;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.logging.Level;

import javax.swing.JLabel;
import javax.swing.border.LineBorder;

import net.miginfocom.layout.CC;

import org.jdesktop.swingx.color.ColorUtil;

/**
 * Show a bar chart based on the field values
 * 
 */
public class BarChartSlave extends PickMapSlave {
	private BarChart barChart;
	private JLabel errorMessage;
	/**
	 * Running extremes of the plotted values, reset at the start of each update and widened by
	 * each add method before the axis is built.
	 */
	private double max, min;
	private MapAxisButton yAxisSelector;

	/**
	 * Chosen at the start of update and read by addBar and addRootBar, so it must be set before
	 * any bars are added.
	 */
	private TreeMapField yField;

	public BarChartSlave(final TickerMapView view) {
		super(view, view.getLabelPrefix() + "by Category", "barChart");
		DEBUG = false;
		if (DEBUG) {
			Log.setLevel(getCatName(), Level.CONFIG);
		}
	}

	public ChartStyle createStyle(Color color) {
		ChartStyle style = new ChartStyle(color);
		style.setLinesVisible(false);
		style.setPointsVisible(false);
		style.setBarsVisible(true);
		style.setBarWidthProportion(0.6);
		return style;
	}

	@Override
	public void init() {
		super.init();

		yAxisSelector = new MapAxisButton(vodel.barChartYAxis, this) {
			@Override
			public boolean run(String name) {
				// Stores the chosen column and rebuilds the whole chart with it.
				vodel.setValue(name, true);
				slave.update();
				return true;
			}

			@Override
			protected String getDefaultLabel() {
				return "return";
			}
		};
		header.add(yAxisSelector, new CC().width("100:200:200").dockWest());
		header.add(new MapSortBy(view) {
			@Override
			public boolean run(String value) {
				boolean result = super.run(value);
				if (!result) {
					return false;
				}
				return true;
			}
		}, new CC().width("80:150:150").dockEast());

		// The screenshot supplier yields the chart only when it holds a model; otherwise it
		// returns null.
		dock.setScreenshot(() -> {
			if (barChart != null && barChart.getModels().size() > 0) {
				assert barChart.getParent() != null;
				assert barChart.isShowing();
				if (barChart.getHeight() == 0) {
					SwingRenderingService.get().emergencyReport("Why is our bar chart 0?");
				}

				return barChart;
			}
			return null;
		});
	}

	@Override
	public void update() {
		// Earlier components are removed first so that repeated updates do not stack charts or
		// messages in content.
		if (barChart != null) {
			content.remove(barChart);
			barChart = null;
		}

		if (errorMessage != null) {
			content.remove(errorMessage);
			errorMessage = null;
		}

		if (getYAxisColumnName() != null) {
			yField = view.getField(getYAxisColumnName());

			// If the stored column no longer exists in the view, the chart falls back to score and
			// resets the selector's label and stored value.
			if (yField == null) {
				yField = view.score;
				yAxisSelector.setText(yAxisSelector.getDefaultLabel());
				vodel.barChartYAxis.setValue(null, false);
			}
		} else {
			yField = view.score;
		}

		TreeMapModel model = view.treeMap.getModel();

		DefaultChartModel barModel = new DefaultChartModel(
				"Return by Category");

		CategoryRange<String> cats = new CategoryRange<String>();
		// Inverted starting extremes let the first value added set both min and max.
		max = -Double.MAX_VALUE;
		min = Double.MAX_VALUE;

		addBenchmarkBar(barModel, cats);
		AbstractTreeMapNode node = (AbstractTreeMapNode) model.getRoot();
		addRootBar(barModel, cats, node);

		// Created before the bars are added because addBar registers per-category highlight styles
		// on barChart. A popup for a category bar shows the view's info table, while the SPY bar,
		// which has no node, shows only its raw return.
		barChart = new BarChart() {
			@Override
			protected void createPopupContent() {
				Chartable current = this.getCurrentChartPoint();
				if (current instanceof MyChartPoint) {
					MyChartPoint point = (MyChartPoint) current;
					StringBuilder buff = new StringBuilder(
							Sizes.getScaledHTMLHeader() + "<h2>"
									+ point.fullLabel + " </h2>");

					if (point.child != null) {
						BarChartSlave.this.view.createInfoTable(point.child,
								true, buff);
					} else {
						buff.append("Return is "
								+ ObjectUtil.format(point.score) + "%");
					}

					JLabel label = new JLabel(buff.toString());
					label.setOpaque(false);
					label.setBackground(Color.black);

					EyePanel wrapper = new EyePanel();
					wrapper.setUI(new GradientPanelUI(Color.white,
							ColorService.resultsPopup));
					wrapper.add(label);
					tip.setContent(wrapper);

					tip.setBackground(ColorUtil.setAlpha(ColorService.resultsPopup, 150));
				} else {
					tip.setContent(new JLabel("No info"));
				}
			}

			@Override
			protected void doRightContext(MouseEvent e) {
			}
		};

		if (node.getChildren() != null) {
			// For example, 100 rows over 4 categories gives an expected 25 rows each, which
			// calcColor compares against every category's count.
			double totalSize = view.getSource().getRowCount();
			double expectedSize = totalSize / node.getChildCount();
			for (Object childObject : node.getChildren()) {
				addBar(barModel, cats, childObject, expectedSize);
			}
		}

		// if all the values are the same, this graph is meaningless
		if (NumberUtil.equal(max, min) && NumberUtil.equal(max, 0)) {
			if (Env.getPage() instanceof PickFilterPage
					&& view instanceof PickMapView) {
				errorMessage = new JLabel(
						"<HTML>"
								+ Styles.Fonts
										.s5("When stocks are filtered and returned on the same day, there is no time to evaluate returns </font><br>Use the <font color=blue><b><u>to</u></b></font> popup above to apply the filter 1 month ago instead"));
				final PickMapView map = (PickMapView) view;
				content.add(errorMessage);
				new LazyAction() {

					@Override
					public void run() {
						map.dateRange.showPopup();
					}
				};
			} else {
				errorMessage = new JLabel(
						"<HTML>"
								+ Styles.Fonts
										.s5("Your stocks must have distinct values for the score in order for this chart to be meaningful."));
				content.add(errorMessage);

			}
			return;
		}

		// For example, a max of 20 becomes 22, a max of 0 becomes 0.5, and a negative max becomes
		// 0 so the axis still reaches zero.
		double adjustedMax = max;
		if (max > 0) {
			adjustedMax = max * 1.1;// add 10% padding
		} else if (max == 0) {
			adjustedMax = .5;
		} else {
			adjustedMax = 0;
		}

		// A min of -10 becomes -11; a positive min is left as is and is then clamped to 0 below.
		if (min < 0) {
			min = min * 1.1;// add 10% padding
		}
		// what is a nice scale for the y axis?
		NumberUtil.NiceScale scale = new NumberUtil.NiceScale(min,
				adjustedMax, 10, true);
		max = round(scale.getNiceMax());
		min = round(scale.getNiceMin());

		min = Math.min(min, 0);

		// A zero-height range is widened by one unit each way so the axis can still draw.
		if (max == min) {// too small for the axis to handle
			max += 1;
			min -= 1;
		}

		CategoryAxis xAxis = new CategoryAxis(cats, "Category");
		xAxis.setLabelVisible(false);
		xAxis.setTickLabelRotation(Math.PI / 5);

		String scoreLabel = getReturnLabel();

		if (getYAxisColumnName() != null) {
			scoreLabel = yAxisSelector.getText();
		}

		NumericAxis yAxis = new NumericAxis(new NumericRange(min, max), scoreLabel);		
		// A percent format is used only when the environment has no "score" value and no custom
		// column is selected; other cases show grouped whole numbers.
		if (Env.get("score") == null && getYAxisColumnName() == null) {
			yAxis.setNumberFormat("#####.##'%'");
		} else {
			yAxis.setNumberFormat("###,###,###");
		}

		barChart.configureChart(xAxis, yAxis);

		// rollover
		barChart.setRolloverEnabled(true);

		ChartStyle style = createStyle(new Color(121, 163, 214));
		// Red is the shared rollover highlight; the category bars get their own styles in addBar.
		barChart.setHighlightStyle(ChartColor.red.getHighlight(), createStyle(Color.decode("#BD4242")));
		barChart.addModel(barModel, style);

		content.add(barChart);
		updateUI();

		// make it fill all the room
		barChart.setBorder(null);

		barChart.setAllowTickLabelOverlap(true);

		barChart.setAxisLabelPadding(0);
		barChart.setTitleVisible(false);

		// debug layout lines
		barChart.setChartBorder(new LineBorder(Color.blue));
		yAxis.getLabel().setFont(Styles.Fonts.tiny);

	}

	protected MyChartPoint addBar(DefaultChartModel barModel,
			CategoryRange<String> cats, Object childObject, double expectedSize) {
		AbstractTreeMapNode child = (AbstractTreeMapNode) childObject;
		TickerMapView.Aggregate agg = view.getAggregate(child, yField);

		String label = child.getLabelName();

		// Nodes with no label are skipped entirely: no category, no point and no effect on min or
		// max, and the method returns null.
		if (label != null) {
			// categories are short
			String shortLabel = StringUtil.cutOff(label, 15);
			// The category uses a label cut to 15 characters, while the point keeps the full label
			// for its popup title.
			ChartCategory cat = new ChartCategory(shortLabel);
			cats.add(cat);

			double result = round(agg.value);

			max = Math.max(result, max);
			min = Math.min(result, min);
		
			Color color = calcColor(expectedSize, agg);

			// Each category gets its own highlight keyed by its full label so the count-based
			// color from calcColor applies to that bar alone.
			Highlight highlight = new Highlight(child.getLabelName());
			barChart.setHighlightStyle(highlight, createStyle(color));
			cat.setHighlight(highlight);

			MyChartPoint point = new MyChartPoint(cat, child, result, label);
			barModel.addPoint(point);

			return point;
		}
		return null;
	}

	protected void addBenchmarkBar(DefaultChartModel barModel,
			CategoryRange<String> cats) {
		// The benchmark bar appears only when the ticker table has a SPY row. Its value is read
		// from the selected column or from "score", and a null cell fails when unboxed.
		TickerTable tickers = view.getSource().getTickerTable();

		// add bar for S&P 500
		if (tickers.spyRow != null) {
			String yCol = getYAxisColumnName();
			if (yCol == null) {
				yCol = "score";
			}
			Double spyScore = (Double) tickers.spyRow[tickers.findColumn(yCol)];

			max = Math.max(spyScore, max);
			min = Math.min(spyScore, min);

			ChartCategory cat = new ChartCategory("SPY",
					ChartColor.blue.getHighlight());
			cats.add(cat);

			ChartPoint point = new MyChartPoint(cat, null, spyScore, "S&P 500");
			barModel.addPoint(point);
		}
	}

	protected void addRootBar(DefaultChartModel barModel,
			CategoryRange<String> cats, Object childObject) {
		AbstractTreeMapNode child = (AbstractTreeMapNode) childObject;
		double d = view.getAggregateValue(child, yField);
		// A NaN root aggregate, as in a tree without usable values, produces no "average" bar.
		if (!Double.isNaN(d)) {

			ChartCategory cat = new ChartCategory("average",
					ChartColor.lightGray.getHighlight());
			cats.add(cat);
			double result = round(d);
			max = Math.max(result, max);
			min = Math.min(result, min);

			MyChartPoint point = new MyChartPoint(cat, child, result, "average");
			barModel.addPoint(point);
		}
	}

	protected String getYAxisColumnName() {
		return vodel.barChartYAxis.getValue();
	}

	protected double round(double d) {
		// Rounds to two decimals: 12.3456 becomes 1234.56, then 1235, then 12.35.
		double result = d * 100;
		result = Math.round(result);
		result = result / 100;
		return result;
	}

	// overview style, from count -> color
	private Color calcColor(double expectedSize, TickerMapView.Aggregate agg) {
		// For example, a count of 50 against an expected 25 gives 2.0. That is not above 2 but is
		// above 1.2, so the modifier is .4; higher ratios pick smaller modifiers.
		double transparency = agg.count / expectedSize;

		// set up base color
		Color color = Color.decode("#003f5c");
		float modifier;

		if (transparency > 3) {
			modifier = .2f;
		} else if (transparency > 2) {
			modifier = .3f;
		} else if (transparency > 1.2) {
			modifier = .4f;
		} else if (transparency > .8) {
			modifier = .5f;
		} else if (transparency > .5) {
			modifier = .6f;
		} else if (transparency > .3) {
			modifier = .7f;
		} else if (transparency > .1) {
			modifier = .8f;
		} else {
			modifier = .9f;
		}

		color = ColorUtils.getDerivedColor(color, modifier);
		return color;
	}

	/**
	 * A bar point that keeps its category, its tree node (null for the SPY bar) and its full label
	 * for the popup.
	 */
	public static class MyChartPoint extends BarChart.BarPoint {
		ChartCategory cat;
		AbstractTreeMapNode child;
		public String fullLabel;

		public MyChartPoint(ChartCategory cat, AbstractTreeMapNode child,
				double value, String fullLabel) {
			super(cat, value);
			this.cat = cat;
			this.child = child;
			this.fullLabel = fullLabel;
		}

		@Override
		public String toString() {
			return fullLabel + " point";
		}
	}
}
