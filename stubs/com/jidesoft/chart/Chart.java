// Stand-in for JIDE Charts' Chart: a JPanel that draws its models as lines, points, bars or a pie on its axes.
package com.jidesoft.chart;

import com.jidesoft.chart.annotation.AutoPositionedLabel;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.AxisPlacement;
import com.jidesoft.chart.axis.CategoryAxis;
import com.jidesoft.chart.axis.NumericAxis;
import com.jidesoft.chart.axis.Tick;
import com.jidesoft.chart.event.PointSelection;
import com.jidesoft.chart.model.ChartCategory;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.Highlight;
import com.jidesoft.chart.render.PieLabelRenderer;
import com.jidesoft.chart.render.PieSegmentRenderer;
import com.jidesoft.chart.render.RaisedPieSegmentRenderer;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.range.Positionable;
import com.jidesoft.range.Range;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicHTML;

public class Chart extends JPanel {
	/** Fired (with null values) when the chart's models change. */
	public static final String MODELS_PROPERTY = "models";

	private static final int GAP = 4;
	private static final int MAX_FIXED_BAR_WIDTH = 30;

	private Axis xAxis;
	private Axis yAxis;
	private final List<Axis> extraYAxes = new ArrayList<>();
	private final List<ChartModel> models = new ArrayList<>();
	private final Map<ChartModel, ChartStyle> styles = new IdentityHashMap<>();
	private final Map<ChartModel, Axis> modelAxes = new IdentityHashMap<>();
	private final Map<Highlight, ChartStyle> highlightStyles = new HashMap<>();
	private final List<Drawable> drawables = new ArrayList<>();

	private ChartType chartType = ChartType.XY;
	private AutoPositionedLabel title;
	private boolean titleVisible = true;
	private PieSegmentRenderer pieSegmentRenderer = new RaisedPieSegmentRenderer();
	private int tickLength = 5;
	private boolean animateOnShow;
	private boolean shadowVisible;
	private boolean recordingShapes = true;
	private boolean selectionShowsOutline = true;
	private boolean rolloverEnabled;
	private boolean allowTickLabelOverlap;
	private boolean verticalGridLinesVisible = true;
	private Color gridColor = new Color(0xe0e0e0);
	private int lazyRenderingThreshold = Integer.MAX_VALUE;
	private Paint panelBackground;
	private Paint chartBackground;
	private Border chartBorder;
	private int axisLabelPadding = GAP;
	private boolean autoRanging;
	private ZeroAlignedAutoRanger autoRanger = new ZeroAlignedAutoRanger();
	private BarResizePolicy barResizePolicy = BarResizePolicy.RESIZE_ON;

	/** Plot area and y axis positions, recomputed when size or ranges change. */
	private final Rectangle plot = new Rectangle();
	private final Map<Axis, Integer> axisLinePos = new IdentityHashMap<>();
	private final Map<Axis, Integer> axisWidths = new IdentityHashMap<>();
	private String layoutKey;

	/** Shapes of the bars, points and pie segments of the last paint, for hit tests. */
	private final List<Hit> hits = new ArrayList<>();
	private Point mousePoint;
	private Chartable rolloverPoint;
	private Chartable selectedPoint;

	private final JLabel htmlRenderer = new JLabel();
	private final PropertyChangeListener axisListener = e -> {
		layoutKey = null;
		repaint();
	};

	public Chart() {
		setBackground(Color.white);
		setXAxis(new NumericAxis(0, 1));
		setYAxis(new NumericAxis(0, 1));
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				mousePoint = e.getPoint();
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				mousePoint = e.getPoint();
				Hit hit = hitAt(mousePoint);
				Chartable p = hit == null ? null : hit.point;
				if (p != selectedPoint) {
					selectedPoint = p;
					repaint();
				}
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				mousePoint = e.getPoint();
				if (rolloverEnabled) {
					Hit hit = hitAt(mousePoint);
					setRolloverPoint(hit == null ? null : hit.point);
				}
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				mousePoint = e.getPoint();
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setRolloverPoint(null);
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	// ---- axes

	public Axis getXAxis() {
		return xAxis;
	}

	public void setXAxis(Axis axis) {
		xAxis = attach(axis);
		changed();
	}

	public Axis getYAxis() {
		return yAxis;
	}

	public void setYAxis(Axis axis) {
		yAxis = attach(axis);
		changed();
	}

	/** Adds a further y axis; TRAILING ones are drawn right of the plot. */
	public void addYAxis(Axis axis) {
		if (axis != null && !extraYAxes.contains(axis)) {
			extraYAxes.add(attach(axis));
			changed();
		}
	}

	private Axis attach(Axis axis) {
		if (axis != null) {
			axis.removePropertyChangeListener(axisListener);
			axis.addPropertyChangeListener(axisListener);
		}
		return axis;
	}

	private List<Axis> yAxes() {
		List<Axis> list = new ArrayList<>();
		if (yAxis != null) {
			list.add(yAxis);
		}
		for (Axis a : extraYAxes) {
			if (a != yAxis) {
				list.add(a);
			}
		}
		return list;
	}

	/** The y axis a model is drawn on: the one it was added with, if that is still on the chart. */
	private Axis axisFor(ChartModel model) {
		Axis a = modelAxes.get(model);
		return a != null && (a == yAxis || extraYAxes.contains(a)) ? a : yAxis;
	}

	// ---- models and styles

	public Chart addModel(ChartModel model, Axis axis, ChartStyle style) {
		if (!models.contains(model)) {
			models.add(model);
		}
		styles.put(model, style == null ? new ChartStyle() : style);
		modelAxes.put(model, attach(axis));
		changed();
		firePropertyChange(MODELS_PROPERTY, null, null);
		return this;
	}

	public Chart addModel(ChartModel model, ChartStyle style) {
		return addModel(model, getYAxis(), style);
	}

	/** Replaces all models with this one. */
	public void setModel(ChartModel model, ChartStyle style) {
		models.clear();
		styles.clear();
		modelAxes.clear();
		addModel(model, style);
	}

	public ChartModel getModel() {
		return models.isEmpty() ? null : models.get(0);
	}

	public ChartModel getModel(int index) {
		return index >= 0 && index < models.size() ? models.get(index) : null;
	}

	public ChartModel getModel(String name) {
		for (ChartModel m : models) {
			if (name != null && name.equals(m.getName())) {
				return m;
			}
		}
		return null;
	}

	public List<ChartModel> getModels() {
		return new ArrayList<>(models);
	}

	public ChartStyle getStyle(ChartModel model) {
		return styles.get(model);
	}

	public void setHighlightStyle(Highlight highlight, ChartStyle style) {
		highlightStyles.put(highlight, style);
		repaint();
	}

	public void addDrawable(Drawable drawable) {
		drawables.add(drawable);
		repaint();
	}

	public void removeDrawables() {
		drawables.clear();
		repaint();
	}

	/** Re-reads the models: re-ranges the axes when auto-ranging, and repaints. */
	public void update() {
		if (autoRanging) {
			autoRange();
		}
		changed();
	}

	private void changed() {
		layoutKey = null;
		revalidate();
		repaint();
	}

	// ---- look

	public void setChartType(ChartType chartType) {
		this.chartType = chartType;
		changed();
	}

	public void setTitle(String text) {
		AutoPositionedLabel old = title;
		title = new AutoPositionedLabel(text, old == null ? null : old.getColor());
		if (old != null) {
			title.setFont(old.getFont());
		}
		changed();
	}

	public AutoPositionedLabel getTitle() {
		return title;
	}

	public void setTitleVisible(boolean titleVisible) {
		this.titleVisible = titleVisible;
		changed();
	}

	public void setSelectionShowsOutline(boolean selectionShowsOutline) {
		this.selectionShowsOutline = selectionShowsOutline;
		repaint();
	}

	public PieSegmentRenderer getPieSegmentRenderer() {
		return pieSegmentRenderer;
	}

	public void setPieSegmentRenderer(PieSegmentRenderer pieSegmentRenderer) {
		this.pieSegmentRenderer = pieSegmentRenderer;
		repaint();
	}

	public void setTickLength(int tickLength) {
		this.tickLength = tickLength;
		changed();
	}

	/** Kept for callers; this stand-in draws without animation. */
	public void setAnimateOnShow(boolean animateOnShow) {
		this.animateOnShow = animateOnShow;
	}

	/** A soft shadow under lines. */
	public void setShadowVisible(boolean shadowVisible) {
		this.shadowVisible = shadowVisible;
		repaint();
	}

	public void setGridColor(Color gridColor) {
		this.gridColor = gridColor;
		repaint();
	}

	/** Models with more points than this are drawn from an even sample of about this many points. */
	public void setLazyRenderingThreshold(int lazyRenderingThreshold) {
		this.lazyRenderingThreshold = lazyRenderingThreshold;
		repaint();
	}

	public void setPanelBackground(Paint panelBackground) {
		this.panelBackground = panelBackground;
		repaint();
	}

	public void setChartBackground(Paint chartBackground) {
		this.chartBackground = chartBackground;
		repaint();
	}

	public boolean isAutoRanging() {
		return autoRanging;
	}

	/** When on, the axes' ranges follow the models' data (see {@link ZeroAlignedAutoRanger}). */
	public void setAutoRanging(boolean autoRanging) {
		this.autoRanging = autoRanging;
		if (autoRanging) {
			autoRange();
		}
		repaint();
	}

	public void setAutoRanger(ZeroAlignedAutoRanger autoRanger) {
		this.autoRanger = autoRanger;
		if (autoRanging) {
			autoRange();
		}
	}

	/** When on, painted bars, points and segments are kept for mouse hit tests and rollover. */
	public void setRecordingShapes(boolean recordingShapes) {
		this.recordingShapes = recordingShapes;
		hits.clear();
	}

	public void setRolloverEnabled(boolean rolloverEnabled) {
		this.rolloverEnabled = rolloverEnabled;
		if (!rolloverEnabled) {
			setRolloverPoint(null);
		}
	}

	public void setAllowTickLabelOverlap(boolean allowTickLabelOverlap) {
		this.allowTickLabelOverlap = allowTickLabelOverlap;
		repaint();
	}

	public void setAxisLabelPadding(int axisLabelPadding) {
		this.axisLabelPadding = axisLabelPadding;
		changed();
	}

	/** A border drawn around the plot area. */
	public void setChartBorder(Border chartBorder) {
		this.chartBorder = chartBorder;
		repaint();
	}

	public void setVerticalGridLinesVisible(boolean verticalGridLinesVisible) {
		this.verticalGridLinesVisible = verticalGridLinesVisible;
		repaint();
	}

	public void setBarResizePolicy(BarResizePolicy barResizePolicy) {
		this.barResizePolicy = barResizePolicy;
		repaint();
	}

	private void setRolloverPoint(Chartable p) {
		if (p != rolloverPoint) {
			rolloverPoint = p;
			repaint();
		}
	}

	// ---- coordinates and picking

	public int getXStart() {
		layoutPlot();
		return plot.x;
	}

	public int getYStart() {
		layoutPlot();
		return plot.y + plot.height;
	}

	/** The point in user coordinates of the x axis and the (first) y axis under a pixel. */
	public Point2D calculateUserPoint(Point p) {
		if (xAxis == null || yAxis == null || chartType == ChartType.PIE) {
			return null;
		}
		layoutPlot();
		if (plot.width <= 0 || plot.height <= 0) {
			return null;
		}
		return new Point2D.Double(xUser(p.x), yUser(yAxis, p.y));
	}

	/** The pixel of a user point; y is measured on the given axis (the first y axis when null). */
	public Point calculatePixelPoint(Point2D.Double userPoint, Axis axis) {
		Axis a = axis == null ? yAxis : axis;
		if (xAxis == null || a == null) {
			return null;
		}
		layoutPlot();
		return new Point((int) Math.round(xPixel(userPoint.x)), (int) Math.round(yPixel(a, userPoint.y)));
	}

	/** The point under the mouse (bar, segment or marker), else the nearest point of the nearest line. */
	public Chartable getCurrentChartPoint() {
		if (mousePoint == null) {
			return null;
		}
		Hit hit = hitAt(mousePoint);
		if (hit != null) {
			return hit.point;
		}
		if (chartType == ChartType.PIE || onlyBars()) {
			return null;
		}
		ChartModel m = nearestModel(mousePoint);
		PointSelection s = m == null ? null : nearestPoint(mousePoint, m);
		return s == null ? null : s.getSelected();
	}

	/** The visible model drawn nearest to a pixel. */
	public ChartModel nearestModel(Point p) {
		layoutPlot();
		ChartModel best = null;
		double bestDistance = Double.MAX_VALUE;
		for (ChartModel m : models) {
			ChartStyle s = styleOf(m);
			if (!s.isLinesVisible() && !s.isPointsVisible() && !s.isBarsVisible()) {
				continue;
			}
			double d = distance(m, s, p);
			if (d < bestDistance) {
				bestDistance = d;
				best = m;
			}
		}
		return best;
	}

	/** The point of a model nearest to a pixel, or null when it has no drawable point. */
	public PointSelection nearestPoint(Point p, ChartModel model) {
		layoutPlot();
		ChartStyle ms = styleOf(model);
		Axis ya = axisFor(model);
		int best = -1;
		double bestDistance = Double.MAX_VALUE;
		for (int i = 0; i < model.getPointCount(); i++) {
			Point2D q = pixel(model.getPoint(i), ms, ya);
			if (q != null && q.distance(p) < bestDistance) {
				bestDistance = q.distance(p);
				best = i;
			}
		}
		return best < 0 ? null : new PointSelection(model.getPoint(best), best);
	}

	private double distance(ChartModel m, ChartStyle ms, Point p) {
		Axis ya = axisFor(m);
		double best = Double.MAX_VALUE;
		Point2D last = null;
		for (int i = 0; i < m.getPointCount(); i++) {
			Point2D q = pixel(m.getPoint(i), ms, ya);
			if (q == null) {
				last = null;
				continue;
			}
			best = Math.min(best, q.distance(p));
			if (last != null && ms.isLinesVisible()) {
				best = Math.min(best, Line2D.ptSegDist(last.getX(), last.getY(), q.getX(), q.getY(), p.x, p.y));
			}
			last = q;
		}
		return best;
	}

	/** Pixel of a point that is drawn, else null. */
	private Point2D pixel(Chartable p, ChartStyle ms, Axis ya) {
		if (p == null || p.getX() == null || p.getY() == null) {
			return null;
		}
		ChartStyle es = effectiveStyle(ms, p);
		if (!es.isLinesVisible() && !es.isPointsVisible() && !es.isBarsVisible()) {
			return null;
		}
		double x = xPixel(p.getX().position());
		double y = yPixel(ya, p.getY().position());
		return Double.isFinite(x) && Double.isFinite(y) ? new Point2D.Double(x, y) : null;
	}

	private boolean onlyBars() {
		for (ChartModel m : models) {
			ChartStyle s = styleOf(m);
			if (s.isLinesVisible() || s.isPointsVisible()) {
				return false;
			}
		}
		return true;
	}

	private Hit hitAt(Point p) {
		for (int i = hits.size() - 1; i >= 0; i--) {
			if (hits.get(i).shape.contains(p)) {
				return hits.get(i);
			}
		}
		return null;
	}

	private void record(Shape shape, Chartable point) {
		if (recordingShapes) {
			hits.add(new Hit(shape, point));
		}
	}

	private static final class Hit {
		final Shape shape;
		final Chartable point;

		Hit(Shape shape, Chartable point) {
			this.shape = shape;
			this.point = point;
		}
	}

	// ---- styles of points

	private ChartStyle styleOf(ChartModel m) {
		ChartStyle s = styles.get(m);
		return s == null ? new ChartStyle() : s;
	}

	private static Highlight highlightOf(Chartable p) {
		Highlight h = p.getHighlight();
		if (h == null && p.getX() instanceof ChartCategory) {
			h = ((ChartCategory<?>) p.getX()).getHighlight();
		}
		return h;
	}

	private ChartStyle effectiveStyle(ChartStyle modelStyle, Chartable p) {
		Highlight h = highlightOf(p);
		ChartStyle s = h == null ? null : highlightStyles.get(h);
		return s == null ? modelStyle : s;
	}

	private Color colorOf(ChartStyle modelStyle, Chartable p) {
		Highlight h = highlightOf(p);
		if (h != null) {
			ChartStyle s = highlightStyles.get(h);
			if (s != null) {
				return s.getLineColor();
			}
			ChartColor c = ChartColor.forHighlight(h);
			if (c != null) {
				return c;
			}
		}
		return modelStyle.getLineColor();
	}

	// ---- ranges

	private void autoRange() {
		double xMin = Double.MAX_VALUE;
		double xMax = -Double.MAX_VALUE;
		Map<Axis, double[]> yExtents = new IdentityHashMap<>();
		for (ChartModel m : models) {
			ChartStyle ms = styleOf(m);
			double[] y = yExtents.computeIfAbsent(axisFor(m), a -> new double[] { Double.MAX_VALUE, -Double.MAX_VALUE });
			for (int i = 0; i < m.getPointCount(); i++) {
				Chartable p = m.getPoint(i);
				if (p == null || p.getX() == null || p.getY() == null) {
					continue;
				}
				ChartStyle es = effectiveStyle(ms, p);
				if (!es.isLinesVisible() && !es.isPointsVisible() && !es.isBarsVisible()) {
					continue;
				}
				double px = p.getX().position();
				double py = p.getY().position();
				if (Double.isFinite(px) && Double.isFinite(py)) {
					xMin = Math.min(xMin, px);
					xMax = Math.max(xMax, px);
					y[0] = Math.min(y[0], py);
					y[1] = Math.max(y[1], py);
				}
			}
		}
		if (xMin <= xMax && xAxis != null && !(xAxis instanceof CategoryAxis)) {
			applyRange(xAxis, autoRanger.range(xMin, xMax, autoRanger.isAlwaysIncludeXZero()));
		}
		for (Map.Entry<Axis, double[]> e : yExtents.entrySet()) {
			double[] y = e.getValue();
			if (y[0] <= y[1] && e.getKey() != null && !(e.getKey() instanceof CategoryAxis)) {
				applyRange(e.getKey(), autoRanger.range(y[0], y[1], autoRanger.isAlwaysIncludeYZeros()));
			}
		}
	}

	private static void applyRange(Axis axis, double[] r) {
		Range<?> current = axis.getRange();
		if (current == null || current.minimum() != r[0] || current.maximum() != r[1]) {
			axis.setRange(axis.createRange(r[0], r[1]), true, true);
		}
	}

	private static double span(Range<?> r) {
		double s = r.maximum() - r.minimum();
		return s == 0 || !Double.isFinite(s) ? 1 : s;
	}

	private double xPixel(double v) {
		Range<?> r = xAxis.getRange();
		return plot.x + (v - r.minimum()) / span(r) * plot.width;
	}

	private double yPixel(Axis a, double v) {
		Range<?> r = a.getRange();
		return plot.y + plot.height - (v - r.minimum()) / span(r) * plot.height;
	}

	private double xUser(double px) {
		Range<?> r = xAxis.getRange();
		return r.minimum() + (px - plot.x) / Math.max(1, plot.width) * span(r);
	}

	private double yUser(Axis a, double py) {
		Range<?> r = a.getRange();
		return r.minimum() + (plot.y + plot.height - py) / Math.max(1, plot.height) * span(r);
	}

	// ---- layout

	private void layoutPlot() {
		String key = layoutKey();
		if (key.equals(layoutKey)) {
			return;
		}
		layoutKey = key;
		Insets in = getInsets();
		int left = in.left + GAP;
		int top = in.top + GAP;
		int right = getWidth() - in.right - GAP;
		int bottom = getHeight() - in.bottom - GAP;
		if (isTitleShown()) {
			top += textSize(title.getLabel(), titleFont()).height + GAP;
		}
		axisLinePos.clear();
		axisWidths.clear();
		if (chartType == ChartType.PIE || xAxis == null || yAxis == null) {
			plot.setBounds(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
			return;
		}
		int leading = 0;
		int trailing = 0;
		for (Axis a : yAxes()) {
			if (a.isVisible()) {
				int w = yAxisWidth(a);
				axisWidths.put(a, w);
				if (a.getPlacement() == AxisPlacement.TRAILING) {
					trailing += w;
				} else {
					leading += w;
				}
			}
		}
		int halfLabel = getFontMetrics(tickFont(yAxis)).getHeight() / 2;
		int xHeight = xAxis.isVisible() ? xAxisHeight() : 0;
		int rightMargin = trailing == 0 ? 2 * GAP : 0;
		plot.setBounds(left + leading, top + halfLabel, Math.max(1, right - left - leading - trailing - rightMargin),
				Math.max(1, bottom - top - halfLabel - xHeight));
		int leadX = plot.x;
		int trailX = plot.x + plot.width;
		for (Axis a : yAxes()) {
			Integer w = axisWidths.get(a);
			if (w != null) {
				if (a.getPlacement() == AxisPlacement.TRAILING) {
					axisLinePos.put(a, trailX);
					trailX += w;
				} else {
					axisLinePos.put(a, leadX);
					leadX -= w;
				}
			}
		}
	}

	private String layoutKey() {
		StringBuilder b = new StringBuilder().append(getWidth()).append('x').append(getHeight()).append(chartType)
				.append(getInsets());
		if (isTitleShown()) {
			b.append(title.getLabel()).append(titleFont());
		}
		for (Axis a : Arrays.asList(xAxis, yAxis)) {
			appendAxis(b, a);
		}
		for (Axis a : extraYAxes) {
			appendAxis(b, a);
		}
		return b.toString();
	}

	private static void appendAxis(StringBuilder b, Axis a) {
		if (a == null) {
			b.append("|-");
			return;
		}
		Range<?> r = a.getRange();
		b.append('|').append(System.identityHashCode(a)).append(':').append(r == null ? 0 : r.minimum()).append(',')
				.append(r == null ? 0 : r.maximum());
		AutoPositionedLabel l = a.getLabel();
		if (l != null) {
			b.append(l.getLabel()).append(l.getFont());
		}
	}

	private int yAxisWidth(Axis a) {
		Font font = tickFont(a);
		int labels = 0;
		for (Tick t : a.getTicks()) {
			labels = Math.max(labels, textSize(t.getLabel(), font).width);
		}
		int w = (a.isTicksVisible() ? tickLength : 0) + a.getTickLabelOffset() + labels + GAP;
		if (isLabelShown(a)) {
			w += textSize(a.getLabel().getLabel(), labelFont(a.getLabel())).height + axisLabelPadding;
		}
		return w;
	}

	private int xAxisHeight() {
		Font font = tickFont(xAxis);
		double theta = xAxis.getTickLabelRotation();
		double labels = 0;
		for (Tick t : xAxis.getTicks()) {
			Dimension d = textSize(t.getLabel(), font);
			labels = Math.max(labels, Math.abs(d.width * Math.sin(theta)) + Math.abs(d.height * Math.cos(theta)));
		}
		int h = (xAxis.isTicksVisible() ? tickLength : 0) + xAxis.getTickLabelOffset() + (int) Math.ceil(labels);
		if (isLabelShown(xAxis)) {
			h += textSize(xAxis.getLabel().getLabel(), labelFont(xAxis.getLabel())).height + axisLabelPadding;
		}
		return h;
	}

	private boolean isTitleShown() {
		return titleVisible && title != null && title.getLabel() != null && !title.getLabel().isEmpty();
	}

	private static boolean isLabelShown(Axis a) {
		AutoPositionedLabel l = a.getLabel();
		return a.isLabelVisible() && l != null && l.getLabel() != null && !l.getLabel().isEmpty();
	}

	private Font tickFont(Axis a) {
		return a.getTickFont() != null ? a.getTickFont() : getFont();
	}

	private Font labelFont(AutoPositionedLabel l) {
		return l.getFont() != null ? l.getFont() : getFont();
	}

	private Font titleFont() {
		return title.getFont() != null ? title.getFont() : getFont().deriveFont(Font.BOLD, getFont().getSize2D() + 2);
	}

	// ---- text (plain or HTML)

	private Dimension textSize(String text, Font font) {
		if (text == null || text.isEmpty()) {
			return new Dimension(0, 0);
		}
		if (BasicHTML.isHTMLString(text)) {
			htmlRenderer.setFont(font);
			htmlRenderer.setText(text);
			return htmlRenderer.getPreferredSize();
		}
		FontMetrics fm = getFontMetrics(font);
		return new Dimension(fm.stringWidth(text), fm.getHeight());
	}

	/** Draws text with its top left corner at x, y. */
	private void drawText(Graphics2D g, String text, Font font, Color color, double x, double y) {
		if (text == null || text.isEmpty()) {
			return;
		}
		if (BasicHTML.isHTMLString(text)) {
			Dimension d = textSize(text, font);
			htmlRenderer.setForeground(color);
			SwingUtilities.paintComponent(g, htmlRenderer, this, (int) Math.round(x), (int) Math.round(y), d.width,
					d.height);
			return;
		}
		g.setFont(font);
		g.setColor(color);
		g.drawString(text, (float) x, (float) (y + g.getFontMetrics().getAscent()));
	}

	// ---- painting

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			if (panelBackground != null) {
				g2.setPaint(panelBackground);
				g2.fillRect(0, 0, getWidth(), getHeight());
			} else if (isOpaque()) {
				g2.setColor(getBackground());
				g2.fillRect(0, 0, getWidth(), getHeight());
			}
			if (autoRanging) {
				autoRange();
			}
			layoutKey = null;
			layoutPlot();
			hits.clear();
			if (isTitleShown()) {
				Font font = titleFont();
				Dimension d = textSize(title.getLabel(), font);
				Color c = title.getColor() != null ? title.getColor() : getForeground();
				drawText(g2, title.getLabel(), font, c, (getWidth() - d.width) / 2.0, getInsets().top + GAP);
			}
			if (chartType == ChartType.PIE) {
				paintPie(g2);
				return;
			}
			if (xAxis == null || yAxis == null) {
				return;
			}
			if (chartBackground != null) {
				g2.setPaint(chartBackground);
				g2.fill(plot);
			}
			paintGrid(g2);
			Shape clip = g2.getClip();
			g2.clip(plot);
			for (Drawable d : new ArrayList<>(drawables)) {
				d.draw(g2);
			}
			g2.setClip(clip);
			g2.clip(new Rectangle(plot.x - GAP, plot.y - GAP, plot.width + 2 * GAP, plot.height + 2 * GAP));
			paintModels(g2);
			paintSelection(g2);
			g2.setClip(clip);
			if (chartBorder != null) {
				chartBorder.paintBorder(this, g2, plot.x, plot.y, plot.width + 1, plot.height + 1);
			}
			if (xAxis.isVisible()) {
				paintXAxis(g2);
			}
			for (Axis a : yAxes()) {
				if (a.isVisible()) {
					paintYAxis(g2, a);
				}
			}
		} finally {
			g2.dispose();
		}
	}

	private void paintGrid(Graphics2D g2) {
		g2.setStroke(new BasicStroke(1f));
		g2.setColor(gridColor);
		for (Tick t : yAxis.getTicks()) {
			double y = yPixel(yAxis, t.getPosition());
			if (y >= plot.y && y <= plot.y + plot.height) {
				g2.draw(new Line2D.Double(plot.x, y, plot.x + plot.width, y));
			}
		}
		if (verticalGridLinesVisible) {
			for (Tick t : xAxis.getTicks()) {
				double x = xPixel(t.getPosition());
				if (x >= plot.x && x <= plot.x + plot.width) {
					g2.draw(new Line2D.Double(x, plot.y, x, plot.y + plot.height));
				}
			}
		}
	}

	private void paintModels(Graphics2D g2) {
		List<ChartModel> barModels = new ArrayList<>();
		for (ChartModel m : models) {
			if (styleOf(m).isBarsVisible()) {
				barModels.add(m);
			}
		}
		for (ChartModel m : new ArrayList<>(models)) {
			ChartStyle ms = styleOf(m);
			Axis ya = axisFor(m);
			if (ya == null) {
				continue;
			}
			int n = m.getPointCount();
			int stride = lazyRenderingThreshold > 0 && n > lazyRenderingThreshold
					? (int) Math.ceil((double) n / lazyRenderingThreshold)
					: 1;
			if (ms.isBarsVisible()) {
				paintBars(g2, m, ms, ya, barModels.indexOf(m), barModels.size());
			}
			if (ms.isLinesVisible()) {
				paintLine(g2, m, ms, ya, stride);
			}
			paintPoints(g2, m, ms, ya, stride);
		}
	}

	private void paintLine(Graphics2D g2, ChartModel m, ChartStyle ms, Axis ya, int stride) {
		Path2D path = new Path2D.Double();
		boolean down = false;
		for (int i = 0; i < m.getPointCount(); i += stride) {
			Chartable p = m.getPoint(i);
			if (p == null || p.getX() == null || p.getY() == null || !effectiveStyle(ms, p).isLinesVisible()) {
				down = false;
				continue;
			}
			double x = xPixel(p.getX().position());
			double y = yPixel(ya, p.getY().position());
			if (!Double.isFinite(x) || !Double.isFinite(y)) {
				down = false;
				continue;
			}
			if (down) {
				path.lineTo(x, y);
			} else {
				path.moveTo(x, y);
				down = true;
			}
		}
		g2.setStroke(new BasicStroke(ms.getLineWidth(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		if (shadowVisible) {
			g2.setColor(new Color(0, 0, 0, 40));
			g2.draw(AffineTransform.getTranslateInstance(2, 2).createTransformedShape(path));
		}
		g2.setColor(ms.getLineColor());
		g2.draw(path);
	}

	private void paintPoints(Graphics2D g2, ChartModel m, ChartStyle ms, Axis ya, int stride) {
		g2.setStroke(new BasicStroke(1f));
		for (int i = 0; i < m.getPointCount(); i += stride) {
			Chartable p = m.getPoint(i);
			if (p == null || p.getX() == null || p.getY() == null) {
				continue;
			}
			ChartStyle es = effectiveStyle(ms, p);
			if (!es.isPointsVisible()) {
				continue;
			}
			double x = xPixel(p.getX().position());
			double y = yPixel(ya, p.getY().position());
			if (!Double.isFinite(x) || !Double.isFinite(y)) {
				continue;
			}
			double size = es.getPointSize();
			Ellipse2D dot = new Ellipse2D.Double(x - size / 2, y - size / 2, size, size);
			Color c = colorOf(ms, p);
			g2.setColor(c);
			g2.fill(dot);
			g2.setColor(c.darker());
			g2.draw(dot);
			double pick = Math.max(size, 8);
			record(new Ellipse2D.Double(x - pick / 2, y - pick / 2, pick, pick), p);
		}
	}

	private void paintBars(Graphics2D g2, ChartModel m, ChartStyle ms, Axis ya, int barIndex, int barCount) {
		Range<?> xr = xAxis.getRange();
		double unit = plot.width / span(xr);
		double slot;
		if (xAxis instanceof CategoryAxis) {
			slot = unit;
		} else {
			double[] xs = new double[m.getPointCount()];
			int k = 0;
			for (int i = 0; i < xs.length; i++) {
				Chartable p = m.getPoint(i);
				if (p != null && p.getX() != null && Double.isFinite(p.getX().position())) {
					xs[k++] = p.getX().position();
				}
			}
			Arrays.sort(xs, 0, k);
			double minGap = Double.MAX_VALUE;
			for (int i = 1; i < k; i++) {
				if (xs[i] > xs[i - 1]) {
					minGap = Math.min(minGap, xs[i] - xs[i - 1]);
				}
			}
			slot = (minGap == Double.MAX_VALUE ? span(xr) / Math.max(1, k) : minGap) * unit;
		}
		double group = slot * ms.getBarWidthProportion();
		if (barResizePolicy == BarResizePolicy.RESIZE_OFF) {
			group = Math.min(group, MAX_FIXED_BAR_WIDTH * (double) barCount);
		}
		double width = group / Math.max(1, barCount);
		Range<?> yr = ya.getRange();
		double base = yPixel(ya, Math.max(yr.minimum(), Math.min(yr.maximum(), 0)));
		for (int i = 0; i < m.getPointCount(); i++) {
			Chartable p = m.getPoint(i);
			if (p == null || p.getX() == null || p.getY() == null || !effectiveStyle(ms, p).isBarsVisible()) {
				continue;
			}
			double x = xPixel(p.getX().position());
			double y = yPixel(ya, p.getY().position());
			if (!Double.isFinite(x) || !Double.isFinite(y)) {
				continue;
			}
			double left = x - group / 2 + barIndex * width;
			Rectangle2D bar = new Rectangle2D.Double(left, Math.min(base, y), width, Math.abs(y - base));
			Color c = colorOf(ms, p);
			g2.setPaint(new GradientPaint((float) left, 0, brighter(c), (float) (left + width), 0, c));
			g2.fill(bar);
			g2.setStroke(new BasicStroke(1f));
			g2.setColor(c.darker());
			g2.draw(bar);
			record(bar, p);
		}
	}

	private void paintSelection(Graphics2D g2) {
		for (Hit h : hits) {
			boolean rollover = rolloverEnabled && h.point == rolloverPoint;
			boolean selected = selectionShowsOutline && h.point == selectedPoint;
			if (rollover || selected) {
				g2.setStroke(new BasicStroke(2f));
				g2.setColor(rollover ? new Color(255, 255, 255, 200) : new Color(0, 0, 0, 160));
				g2.draw(h.shape);
			}
		}
	}

	private void paintPie(Graphics2D g2) {
		ChartModel m = getModel();
		if (m == null || pieSegmentRenderer == null) {
			return;
		}
		ChartStyle ms = styleOf(m);
		double total = 0;
		for (int i = 0; i < m.getPointCount(); i++) {
			double v = value(m.getPoint(i));
			if (v > 0) {
				total += v;
			}
		}
		double d = Math.min(plot.width, plot.height) - 2 * GAP;
		if (total <= 0 || d <= 0) {
			return;
		}
		double cx = plot.getCenterX();
		double cy = plot.getCenterY();
		double r = d / 2;
		double start = 90;
		List<Chartable> labelled = new ArrayList<>();
		List<Point2D> anchors = new ArrayList<>();
		for (int i = 0; i < m.getPointCount(); i++) {
			Chartable p = m.getPoint(i);
			double v = value(p);
			if (!(v > 0)) {
				continue;
			}
			double extent = -360.0 * v / total;
			Arc2D arc = new Arc2D.Double(cx - r, cy - r, d, d, start, extent, Arc2D.PIE);
			boolean highlighted = (rolloverEnabled && p == rolloverPoint) || (selectionShowsOutline && p == selectedPoint);
			pieSegmentRenderer.renderSegment(g2, this, m, p, arc, colorOf(ms, p), ms.getLineColor(), highlighted);
			record(arc, p);
			if (Math.abs(extent) >= 10) {
				double mid = Math.toRadians(start + extent / 2);
				labelled.add(p);
				anchors.add(new Point2D.Double(cx + Math.cos(mid) * r * 0.62, cy - Math.sin(mid) * r * 0.62));
			}
			start += extent;
		}
		PieLabelRenderer labels = pieSegmentRenderer.getPieLabelRenderer();
		if (labels != null) {
			for (int i = 0; i < labelled.size(); i++) {
				Chartable p = labelled.get(i);
				labels.renderLabel(g2, this, m, p, pieSegmentRenderer.getLabel(p), anchors.get(i));
			}
		}
	}

	private static double value(Chartable p) {
		Positionable y = p == null ? null : p.getY();
		return y == null ? Double.NaN : y.position();
	}

	private void paintXAxis(Graphics2D g2) {
		Axis a = xAxis;
		int y = plot.y + plot.height;
		if (a.getPlacement() == AxisPlacement.FLOATING) {
			double zero = yPixel(yAxis, 0);
			if (zero >= plot.y && zero <= plot.y + plot.height) {
				y = (int) Math.round(zero);
			}
		}
		int tick = a.isTicksVisible() ? tickLength : 0;
		g2.setStroke(new BasicStroke(1f));
		g2.setColor(a.getAxisColor());
		g2.drawLine(plot.x, y, plot.x + plot.width, y);
		Font font = tickFont(a);
		double theta = a.getTickLabelRotation();
		double labelTop = y + tick + a.getTickLabelOffset();
		double lastEnd = -Double.MAX_VALUE;
		for (Tick t : a.getTicks()) {
			double x = xPixel(t.getPosition());
			if (x < plot.x - 0.5 || x > plot.x + plot.width + 0.5) {
				continue;
			}
			if (tick > 0) {
				g2.setColor(a.getAxisColor());
				g2.draw(new Line2D.Double(x, y, x, y + tick));
			}
			Dimension d = textSize(t.getLabel(), font);
			if (d.width == 0) {
				continue;
			}
			if (theta == 0) {
				double left = x - d.width / 2.0;
				if (!allowTickLabelOverlap && left < lastEnd + 2) {
					continue;
				}
				drawText(g2, t.getLabel(), font, a.getTickLabelColor(), left, labelTop);
				lastEnd = left + d.width;
			} else {
				// slanted labels end at their tick
				if (!allowTickLabelOverlap && x - lastEnd < d.height / Math.max(0.2, Math.abs(Math.sin(theta)))) {
					continue;
				}
				AffineTransform old = g2.getTransform();
				g2.translate(x, labelTop);
				g2.rotate(-theta);
				drawText(g2, t.getLabel(), font, a.getTickLabelColor(), -d.width, -d.height / 2.0);
				g2.setTransform(old);
				lastEnd = x;
			}
		}
		if (isLabelShown(a)) {
			AutoPositionedLabel l = a.getLabel();
			Dimension d = textSize(l.getLabel(), labelFont(l));
			drawText(g2, l.getLabel(), labelFont(l), labelColor(l, a), plot.getCenterX() - d.width / 2.0,
					getHeight() - getInsets().bottom - GAP - d.height);
		}
	}

	private void paintYAxis(Graphics2D g2, Axis a) {
		Integer pos = axisLinePos.get(a);
		if (pos == null) {
			return;
		}
		int x = pos;
		boolean trailing = a.getPlacement() == AxisPlacement.TRAILING;
		if (a.getPlacement() == AxisPlacement.FLOATING) {
			double zero = xPixel(0);
			if (zero >= plot.x && zero <= plot.x + plot.width) {
				x = (int) Math.round(zero);
			}
		}
		int tick = a.isTicksVisible() ? tickLength : 0;
		g2.setStroke(new BasicStroke(1f));
		g2.setColor(a.getAxisColor());
		g2.drawLine(x, plot.y, x, plot.y + plot.height);
		Font font = tickFont(a);
		double lastTop = Double.MAX_VALUE;
		for (Tick t : a.getTicks()) {
			double y = yPixel(a, t.getPosition());
			if (y < plot.y - 0.5 || y > plot.y + plot.height + 0.5) {
				continue;
			}
			if (tick > 0) {
				g2.setColor(a.getAxisColor());
				g2.draw(trailing ? new Line2D.Double(x, y, x + tick, y) : new Line2D.Double(x - tick, y, x, y));
			}
			Dimension d = textSize(t.getLabel(), font);
			double top = y - d.height / 2.0;
			if (d.width == 0 || (!allowTickLabelOverlap && top + d.height > lastTop)) {
				continue;
			}
			double left = trailing ? x + tick + a.getTickLabelOffset() : x - tick - a.getTickLabelOffset() - d.width;
			drawText(g2, t.getLabel(), font, a.getTickLabelColor(), left, top);
			lastTop = top;
		}
		if (isLabelShown(a)) {
			AutoPositionedLabel l = a.getLabel();
			Dimension d = textSize(l.getLabel(), labelFont(l));
			int width = axisWidths.get(a);
			double left = trailing ? pos + width - d.height : pos - width;
			AffineTransform old = g2.getTransform();
			g2.translate(left, plot.getCenterY() + d.width / 2.0);
			g2.rotate(-Math.PI / 2);
			drawText(g2, l.getLabel(), labelFont(l), labelColor(l, a), 0, 0);
			g2.setTransform(old);
		}
	}

	private Color labelColor(AutoPositionedLabel l, Axis a) {
		return l.getColor() != null ? l.getColor() : a.getTickLabelColor();
	}

	private static Color brighter(Color c) {
		return new Color(Math.min(255, c.getRed() + (255 - c.getRed()) / 3),
				Math.min(255, c.getGreen() + (255 - c.getGreen()) / 3),
				Math.min(255, c.getBlue() + (255 - c.getBlue()) / 3), c.getAlpha());
	}
}
