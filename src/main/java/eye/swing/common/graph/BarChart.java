package eye.swing.common.graph;

import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.model.RealPosition;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.range.Positionable;

import eye.swing.ColorService;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A chart of vertical bars. Bars of one color share a model; see {@link #ensureModel(String)}.
 */
public abstract class BarChart extends XYChart {
	private final Map<String, DefaultChartModel> barModels = new LinkedHashMap<>();
	private final Map<String, Color> barColors = new LinkedHashMap<>();
	private boolean configured;

	public static ChartStyle createBarStyle(Color color) {
		ChartStyle style = new ChartStyle(color);
		style.setLinesVisible(false);
		style.setPointsVisible(false);
		style.setBarsVisible(true);
		style.setBarWidthProportion(0.6);
		return style;
	}

	@Override
	public void configureChart(Axis xAxis, Axis yAxis) {
		super.configureChart(xAxis, yAxis);
		if (!configured) {
			configured = true;
			for (Map.Entry<String, DefaultChartModel> e : barModels.entrySet()) {
				addModel(e.getValue(), createBarStyle(barColors.get(e.getKey())));
			}
		}
	}

	/**
	 * The model holding the bars of the given color (an html color such as "#ff0000"); created on first use.
	 */
	public DefaultChartModel ensureModel(String color) {
		DefaultChartModel model = barModels.get(color);
		if (model == null) {
			model = new DefaultChartModel(color);
			Color c = ColorService.get().decode(color);
			barModels.put(color, model);
			barColors.put(color, c);
			if (configured) {
				addModel(model, createBarStyle(c));
			}
		}
		return model;
	}

	/**
	 * A bar: x is its category, y its height.
	 */
	public static class BarPoint extends ChartPoint {
		public Color color;
		/** the height of the bar */
		public final double score;
		private String label;

		public BarPoint(Positionable category, double value) {
			score = value;
			setX(category);
			setY(new RealPosition(value));
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label != null ? label : String.valueOf(getY().position());
		}
	}
}
