package eye.swing.common.graph;

import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.model.RealPosition;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.swing.StyledLabel;

import eye.NameInfo;
import eye.client.yaml.TimeTableModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * The line of one column of a time table: one point per row, x is the date of the row. Rows without a finite
 * value (and outliers the user asked to ignore) keep their point, highlighted as {@link XYChart#NAN} so that point
 * indexes stay equal to row indexes.
 */
public class TimeChartModel extends DefaultChartModel {
	private static final Pattern LAYER_NUMBER = Pattern.compile("(\\d+)");
	/** layer of the lines that are not in an explicit layer */
	public static final int DEFAULT_LAYER = 1;

	private TimeTableModel delegate;
	private final int column;
	private final int layer;
	public String label;
	public StyledLabel legendLabel;
	public ChartStyle style;
	/** reads the points anew when the table changes (e.g. its range, from whose start the lines are compounded) */
	private final TableModelListener refill;

	/**
	 * @param ignoredOutliers how many of the values farthest from the median to leave out
	 */
	public TimeChartModel(TimeTableModel delegate, int column, int ignoredOutliers) {
		super(delegate.getColumnName(column));
		this.delegate = delegate;
		this.column = column;
		this.label = delegate.getColumnLabel(column);
		this.layer = findLayer(delegate.getColumnName(column));
		fill(ignoredOutliers);
		refill = e -> {
			if (this.delegate != null) {
				clearPoints();
				fill(ignoredOutliers);
			}
		};
		delegate.addTableModelListener(refill);
	}

	static int findLayer(String name) {
		if (!NameInfo.isLayer(name)) {
			return DEFAULT_LAYER;
		}
		Matcher m = LAYER_NUMBER.matcher(name);
		if (m.find()) {
			return Integer.parseInt(m.group(1));
		}
		return DEFAULT_LAYER + 1;
	}

	/** how many distinct values one "remove outliers" step drops */
	public static int outlierStep(int uniqueValues) {
		return uniqueValues > 100 ? uniqueValues / 100 : 1;
	}

	public int getColumn() {
		return column;
	}

	public AbstractTableModel getDelegate() {
		return delegate;
	}

	public int getLayer() {
		return layer;
	}

	/** the date column */
	public int getXColumn() {
		return 0;
	}

	public void kill() {
		if (delegate != null) {
			delegate.removeTableModelListener(refill);
		}
		delegate = null;
	}

	/** number of distinct finite values of the column */
	public int countUniqueValues() {
		return (int) Arrays.stream(values()).filter(Double::isFinite).distinct().count();
	}

	private double[] values() {
		int rows = delegate.getRowCount();
		double[] values = new double[rows];
		for (int row = 0; row < rows; row++) {
			Object value = delegate.getValueAt(row, column);
			values[row] = value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
		}
		return values;
	}

	private void fill(int ignoredOutliers) {
		double[] values = values();
		boolean[] ignored = new boolean[values.length];
		if (ignoredOutliers > 0) {
			List<Integer> finite = new ArrayList<>();
			for (int i = 0; i < values.length; i++) {
				if (Double.isFinite(values[i])) {
					finite.add(i);
				}
			}
			double[] sorted = finite.stream().mapToDouble(i -> values[i]).sorted().toArray();
			if (sorted.length > 0) {
				double median = sorted[sorted.length / 2];
				finite.sort((a, b) -> Double.compare(Math.abs(values[b] - median), Math.abs(values[a] - median)));
				for (int i = 0; i < Math.min(ignoredOutliers, finite.size() - 1); i++) {
					ignored[finite.get(i)] = true;
				}
			}
		}
		double last = 0;
		for (int row = 0; row < values.length; row++) {
			Object x = delegate.getValueAt(row, getXColumn());
			ChartPoint point = new ChartPoint();
			point.setX(new RealPosition(((Number) x).doubleValue()));
			if (Double.isFinite(values[row]) && !ignored[row]) {
				last = values[row];
				point.setY(new RealPosition(last));
			} else {
				point.setY(new RealPosition(last));
				point.setHighlight(XYChart.NAN);
			}
			addPoint(point);
		}
	}
}
