/*
 * Draws a ScatterChartModel's points as one chart model per point color, plus an optional fitted
 * polynomial line and point labels when the points are few. configureChart stores the alpha, sets
 * up the axes, adds pan and zoom if there is no zoomer yet, then calls update. update adds the
 * models on its first run with a chartModel set; later calls only repaint. The fit uses
 * commons-math PolynomialCurveFitter, sampled at 100 points across the x-axis range.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.fit.LineFitter;
import com.jidesoft.chart.fit.Polynomial;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.style.ChartStyle;

import eye.swing.Styles;
import eye.transfer.EyeTableModel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoints;

/**
 * Scatter chart of a {@link ScatterChartModel}, optionally with a fitted regression line.
 */
public abstract class ScatterChart extends XYChart {
	public ScatterChartModel chartModel;
	/** the regression line, null when none */
	public ChartModel fittedLine;
	private final String regression;
	private float alpha = 0.6f;
	/**
	 * Starts at 0, so paint draws no labels for a non-empty model until a threshold is set.
	 */
	private int labelThreshhold;
	private boolean modelsAdded;

	/**
	 * @param regression "linear", "quadratic" or "cubic"; anything else draws no regression line
	 */
	public ScatterChart(String regression) {
		this.regression = regression;
	}

	/**
	 * Maps the regression name to a polynomial degree; null and unknown names give 0, meaning no
	 * line.
	 */
	static int getDegree(String regression) {
		if (regression == null) {
			return 0;
		}
		switch (regression) {
		case "linear":
			return 1;
		case "quadratic":
			return 2;
		case "cubic":
			return 3;
		default:
			return 0;
		}
	}

	public void configureChart(Axis xAxis, Axis yAxis, EyeTableModel source, float alpha) {
		this.alpha = alpha;
		configureChart(xAxis, yAxis, source);
		if (zoomer == null) {
			// an auto ranged scatter is still zoomed and panned, within the limits its caller sets (limitZoom)
			addPan();
			addZoom();
		}
		update();
	}

	/** labels are drawn beside the points when there are at most this many */
	public void setLabelThreshhold(int labelThreshhold) {
		this.labelThreshhold = labelThreshhold;
	}

	/** adds the points (one model per point color) and the regression line to the chart */
	public void update() {
		// chartModel must be set before this is useful. Points added to it after the first full
		// run are not added to the chart.
		if (chartModel == null || modelsAdded) {
			repaint();
			return;
		}
		modelsAdded = true;
		Map<Color, ScatterChartModel> byColor = new LinkedHashMap<>();
		for (ScatterPoint point : chartModel.getPoints()) {
			// Points without a color are drawn blue.
			Color color = point.color == null ? Color.blue : point.color;
			ScatterChartModel part = byColor.get(color);
			if (part == null) {
				part = new ScatterChartModel(chartModel.getName(), chartModel.source);
				byColor.put(color, part);
			}
			part.addPoint(point);
		}
		for (Map.Entry<Color, ScatterChartModel> e : byColor.entrySet()) {
			Color c = e.getKey();
			// Example: alpha 0.6 gives an alpha channel of Math.round(153.0) = 153.
			ChartStyle style = new ChartStyle(new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(alpha * 255)));
			style.setLinesVisible(false);
			style.setPointsVisible(true);
			addModel(e.getValue(), style);
		}
		addRegression();
		repaint();
	}

	private void addRegression() {
		int degree = getDegree(regression);
		// The fit needs more points than the degree; a linear fit needs at least two.
		if (degree == 0 || chartModel.getPoints().size() <= degree) {
			return;
		}
		WeightedObservedPoints obs = new WeightedObservedPoints();
		for (ScatterPoint point : chartModel.getPoints()) {
			obs.add(point.getX().position(), point.getY().position());
		}
		// Coefficients come lowest order first, the order Polynomial is built from here.
		double[] coefficients = PolynomialCurveFitter.create(degree).fit(obs.toList());
		Polynomial poly = new Polynomial(coefficients);
		// The line spans the x-axis range as it is now, sampled at 100 points.
		fittedLine = LineFitter.getInstance().createModel(poly, getXAxis().getRange(), 100);
		ChartStyle style = new ChartStyle(Color.gray, false, true);
		addModel(fittedLine, style);
	}

	@Override
	protected void doRightContext(MouseEvent e) {
		// A right click only hides the tip.
		if (tip != null) {
			tip.setVisible(false);
		}
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		// Labels are painted over the finished chart. They are skipped when there are more points
		// than the threshold, or when there is no y axis to place them.
		if (chartModel == null || chartModel.getPoints().size() > labelThreshhold || getYAxis() == null) {
			return;
		}
		g.setFont(Styles.Fonts.small);
		g.setColor(Color.darkGray);
		for (ScatterPoint point : chartModel.getPoints()) {
			if (point.label == null) {
				continue;
			}
			Point p = calculatePixelPoint(new Point2D.Double(point.getX().position(), point.getY().position()),
					getYAxis());
			if (p != null) {
				// Drawn 5 pixels right of and 5 pixels above the point.
				g.drawString(point.label, p.x + 5, p.y - 5);
			}
		}
	}
}
