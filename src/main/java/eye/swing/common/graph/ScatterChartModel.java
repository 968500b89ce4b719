/*
 * Holds scatter points built from rows of an EyeTableModel, with the axes to draw them on.
 * populate reads the x, y, optional label and optional color columns of each row. addPoint puts
 * every point both in this class's own list and in the DefaultChartModel, and widens the tracked y
 * span with each finite y.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.interval.ClosedInterval;
import com.jidesoft.palette.FixedPalette;
import com.jidesoft.palette.InterpolatedPalette;
import com.jidesoft.range.NumericRange;

import eye.EyeConstants;
import eye.swing.treemap.EyeSimpleColorMap;
import eye.transfer.EyeTableModel;
import eye.util.ObjectUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * The points of a scatter chart, with the axes to draw them on.
 */
public class ScatterChartModel extends DefaultChartModel {
	private static final Color DEFAULT_COLOR = new Color(70, 110, 200);
	public final EyeTableModel source;
	public Axis xAxis;
	public Axis yAxis;
	private final List<ScatterPoint> points = new ArrayList<>();
	/**
	 * Starting at the extremes lets the first finite y set both bounds; minY above maxY means no
	 * finite y has been seen.
	 */
	private double minY = Double.MAX_VALUE;
	private double maxY = -Double.MAX_VALUE;

	public ScatterChartModel(String title, EyeTableModel source) {
		super(title);
		this.source = source;
	}

	public void addPoint(ScatterPoint point) {
		points.add(point);
		double y = point.getY().position();
		if (Double.isFinite(y)) {
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
		}
		super.addPoint(point);
	}

	public List<ScatterPoint> getPoints() {
		return points;
	}

	/** the span of the y values, empty when there are no points */
	public NumericRange getYRange() {
		// With no finite y the range is (0, 0).
		if (points.isEmpty() || minY > maxY) {
			return new NumericRange(0, 0);
		}
		return new NumericRange(minY, maxY);
	}

	/**
	 * Adds a point for each row with finite x and y values.
	 * 
	 * @param colorColumn name of the column that colors the points (red low, green high), or null/unused for one
	 *            color
	 */
	public void populate(int xCol, int yCol, int labelCol, String colorColumn) {
		EyeSimpleColorMap colors = null;
		int colorCol = -1;
		// The color column is used only when it is named, is not UNUSED and exists in the source.
		if (colorColumn != null && !colorColumn.equals(EyeConstants.UNUSED) && source.containsColumn(colorColumn)) {
			colorCol = source.findColumn(colorColumn);
			double low = Double.MAX_VALUE, high = -Double.MAX_VALUE;
			for (int row = 0; row < source.getRowCount(); row++) {
				double v = toDouble(source.getValueAt(row, colorCol));
				if (Double.isFinite(v)) {
					low = Math.min(low, v);
					high = Math.max(high, v);
				}
			}
			// low stays above high when no cell of the color column is a finite number; then every
			// point gets the default color.
			if (low <= high) {
				FixedPalette palette = new FixedPalette(Color.red, Color.white, Color.green);
				// The second argument is high minus low, floored at 1e-9 so it is not zero when
				// all values are equal. Example: values 2 to 10 give (2, 8).
				colors = new EyeSimpleColorMap(new ClosedInterval(low, Math.max(high - low, 1e-9)),
						new InterpolatedPalette(palette));
			}
		}
		for (int row = 0; row < source.getRowCount(); row++) {
			double x = toDouble(source.getValueAt(row, xCol));
			double y = toDouble(source.getValueAt(row, yCol));
			// Rows whose x or y is not a finite number get no point, so points can be fewer than
			// rows; index keeps the source row.
			if (!Double.isFinite(x) || !Double.isFinite(y)) {
				continue;
			}
			ScatterPoint point = new ScatterPoint(this, x, y);
			point.index = row;
			if (labelCol >= 0) {
				point.label = ObjectUtil.format(source.getValueAt(row, labelCol));
				point.title = point.label;
			}
			if (colors != null) {
				point.color = colors.getColor(source.getValueAt(row, colorCol));
			} else {
				point.color = DEFAULT_COLOR;
			}
			addPoint(point);
		}
	}

	/**
	 * A non-number becomes NaN, which the finite checks reject.
	 */
	private static double toDouble(Object value) {
		return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
	}
}
