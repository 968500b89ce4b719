/*
 * Chart view model that wraps a TimeTableModel source and decides which columns are graphed and
 * over what Y bounds. The private constructor leaves createGraph as the only way to build one.
 * createGraph wires up a date range, a benchmark box and two tilt boxes. Hidden columns and the
 * optional columns array pick the candidate columns. updateRangeForPrimaryCols needs a loaded
 * source holding "benchmarkColumnNames"; it scans the finite values of the primary, non-hidden
 * columns and stores padded bounds in minY and maxY for the getters.
 */
package eye.vodel.common.graph;

import com.jidesoft.chart.util.Pair;

import eye.EyeConstants;
import eye.client.yaml.TimeTableModel;
import eye.page.stock.StockPickPage;
import eye.transfer.EyeData;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;
import eye.util.IntUtil;
import eye.util.NumberUtil;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.vodel.common.DateBoxVodel;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.common.EyeTableVodel;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.page.Env;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** cross between date-range and a chartComponent  */
@SuppressWarnings("serial")
public class TimeChartVodel extends EyeTableVodel {

	/**
	 * Tri-state switch held in logStatus; AUTO is the default.
	 */
	public static enum Scale {AUTO, ALWAYS_ON, ALWAYS_OFF};

	private Scale logStatus = Scale.AUTO;
	/** advanced mode: for each PxK values, only show one point.  */
	public int skipFactor = 4;
	/** helps know the vertical units being measued */
	public String xLabel;
	/** a convenience for catalog integration */
	public String yLabel = " ";
	public final List<TimeIndicator> indicators
		= new ArrayList<TimeIndicator>();
	/** defines begin and end visible points */
	public DateRangeVodel range;
	/** auto-fetch any data required for a chart visualization. */
	public boolean allowDataFetch = true;
	private int[] columns;
	/**
	 * Column indices left out of the Y-range scan; addHiddenColumn checks contains first, so no
	 * index is stored twice.
	 */
	private ArrayList<Integer> hiddenColumns
		= new ArrayList<Integer>();
	private double maxY;
	private double minY;
	public int selectedIndicator = 0;
	public TextBoxVodel benchmark;
	public TextBoxVodel tiltX;
	public TextBoxVodel tiltY;

	private TimeChartVodel() {
	}


	/** pads the given range so the plotted values fit comfortably */
	public static Pair<Double, Double> adjustYRange(double min, double max) {
		// This first pad is used only by the final else branch; it is recomputed from the adjusted
		// bounds at the end.
		double pad = (max - min) / 20;
		double spread = Math.abs(max - min);
		// Narrow ranges snap outward to whole units when max is above 1, otherwise to tenths, e.g.
		// min 0.12 and max 0.15 become 0.1 and 0.2, then 0.205 after padding.
		if (spread < 1.0) {
			// what if we just have fractional values?
			if (max > 1) {
				// e.g. min 2.3, max 2.7 gives min 2 and max 3.1, then the final pad raises max to
				// 3.155.
				max = Math.ceil(max)+0.1;
				min = Math.floor(min);
			} else {
				max *= 10;
				min *= 10;
				max = Math.ceil(max);
				min = Math.floor(min);
				max /= 10;
				min /= 10;
			}
			// Keeps a zero-height axis from being returned, e.g. when min and max are both exactly
			// 0.
			if (min == max) {
				min -= 1;
				max += 1;
			}
		} else if (min > 0 && min < 100 && max > 1000) {
			min = 0;
		} else {
			// e.g. 10..30 gives pad 1 and min 9; the final pad (30-9)/20 = 1.05 makes max 31.05.
			min -= pad;
		}
		pad = Math.abs(max - min) / 20;
		max += pad;
		return new Pair<Double, Double>(min, max);
	}


	/** This display is data visualization: take datePicks bounds,
	 * and run an additional request for the **stock data range**.*/
	public static TimeChartVodel createGraph(String prefix, String label,
			Date startDate, Date endDate) {
		TimeChartVodel graph = new TimeChartVodel();
		graph.setName(prefix + "Graph");
		graph.setLabel(label);
		graph.xLabel = "Dollars";

		// The local visual-begin and visual-end boxes bound the visible window; beginData and
		// endData, named from the prefix, bound the data to fetch.
		DateBoxVodel begin = new DateBoxVodel(startDate);
		begin.setLocal(true);
		begin.setName("visual-begin");
		DateBoxVodel end = new DateBoxVodel(endDate);
		end.setLocal(true);
		end.setName("visual-end");

		DateBoxVodel beginData = new DateBoxVodel(prefix + "Begin", startDate);
		DateBoxVodel endData = new DateBoxVodel(prefix + "End", endDate);
		
		begin.setIgnoreForOutOfDate(true);
		end.setIgnoreForOutOfDate(true);
		
		graph.range = new DateRangeVodel(begin, end, beginData, endData);
		graph.range.supportsSingleDay = false;
		graph.range.setIgnoreForDirty(true);
		graph.range.allowSingleDay = false;
		end.max = DateUtil.getPureDate();

		graph.range.setReadOnly(false);
		graph.range.setIgnoreForOutOfDate(true);
		graph.range.setMinDate(EyeConstants.firstDate);
		graph.add(graph.range);
		graph.benchmark = graph.add(new TextBoxVodel());
		graph.tiltY = graph.add(new TextBoxVodel());
		graph.tiltY.setLabel("y-axis");
		graph.tiltX = graph.add(new TextBoxVodel());
		graph.tiltX.setLabel("x-axis");

		return graph;
	}
	public void addHiddenColumn(int col) {
		if (!hiddenColumns.contains(col)) {
			hiddenColumns.add(col);
		}
	}


	public final void addHiddenColumns(String colName) {
		addHiddenColumn(findColumn(colName));
	}

	public void applyChoices(final int index) {
		// Precondition: the source table holds a "columnDecisions" list with an entry at index,
		// and the current page is a StockPickPage; otherwise the casts or the get throw.
		List columnDecisions = (List) getSource().getTable().get("columnDecisions");
		EyeData decisions = (EyeData) columnDecisions.get(index);
		StockPickPage page = (StockPickPage) Env.getPage();
		page.applyChoices(decisions);
	}

	public void clearHiddenColumns() {
		hiddenColumns.clear();
	}

	public String getBenchmarkColumn() {
		return benchmark.getValue();
	}

	public int getBenchmarkIndex() {
		String colName = benchmark.getValue();
		return source.findColumn(colName);
	}

	public int[] getColumns() {
		return columns;
	}

	public Scale getLogStatus() {
		return logStatus;
	}

	public double getMaxY() {
		return maxY;
	}

	public double getMinY() {
		return minY;
	}

	@Override
	public TimeTableModel getSource() {
		return (TimeTableModel) source;
	}

	/** means this column won't be graphed */
	public boolean isHiddenColumn(int col) {
		return hiddenColumns.contains(col);
	}

	public final void isHiddenColumn(String colName) {
		isHiddenColumn(findColumn(colName));
	}

	public void removeHiddenColumn(String name) {
		// The cast makes this remove(Object), which deletes the matching index value rather than
		// the element at that position.
		hiddenColumns.remove((Integer) findColumn(name));
	}

	public void setColumns(ArrayList<Integer> columns) {
		this.columns = ListUtil.toIntArray(columns);
	}
	public void setScale(Scale status) {
		logStatus = status;
	}

	public void updateRangeForPrimaryCols() {
		// can't be null, because for live models, these column names should be available
		// as it becomes the table models responsibility to ensure that (loading right object)
		List<String> primaryBenchmark = (List) getSource().getTable().require("benchmarkColumnNames");
		benchmark.setValue(primaryBenchmark.get(0), false);
		// With no explicit columns, every column except index 0 is a candidate.
		if (columns == null) {
			columns = new int[getSource().getColumnCount()-1];
			for (int i = 0; i < columns.length; i++) {
				columns[i] = i+1;
			}
		}
		ArrayList<Integer> coreCols = new ArrayList<Integer>();
		for (int i : columns) {
			if (getSource().isPrimary(i)) {
				if (!hiddenColumns.contains(i)) {
					coreCols.add(i);
				}
			}
		}
		int[] cores = IntUtil.asArray(coreCols);
		EyeTableModel model = getSource();
		int rowCount = getSource().getRowCount();
		// The accumulators start at the opposite extremes so the first finite value replaces both;
		// if no value is finite, adjustYRange gets min above max and both bounds come out
		// infinite.
		double maxAccum = -Double.MAX_VALUE;
		double minAccum = Double.MAX_VALUE;
		for (int i = 0; i < rowCount; i++) {
			for (int column : cores) {
				Number val = (Number) model.getValueAt(i, column);
				if (NumberUtil.isFinite(val)) {
					maxAccum = Math.max(maxAccum, val.doubleValue());
					minAccum = Math.min(minAccum, val.doubleValue());
				}
			}
		}
		Pair<Double, Double> pair = adjustYRange(minAccum, maxAccum);
		minY = pair.getFirst();
		maxY = pair.getSecond();
		Log.config(() -> "Y-Axis range updated to " + minY+ " to " + maxY, "chart");
	}

	@Override
	protected EyeTableModel createModel(EyeTable data) {
		return new TimeTableModel(data);
	}
}
