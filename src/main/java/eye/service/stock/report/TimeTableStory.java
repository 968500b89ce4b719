package eye.service.stock.report;

import eye.client.yaml.TimeTableModel;
import eye.transfer.EyeTableModel;
import eye.transfer.EyeTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A story about a time series (see {@link TimeTableModel}) compared with its
 * benchmark: the column told about (by default 1), the benchmark column and,
 * when wanted, the other lines ("vars"). By default the scores are the
 * compounded percent returns from the start of the range.
 */
public abstract class TimeTableStory extends TableStory {
	public static final String BENCHMARK_NAMES = "benchmarkColumnNames";

	public int benchmarkCol = -1;
	public double[] benchmarkScores = new double[0];
	public List<Integer> varCols;
	public List<double[]> varScores;
	public List<Date> startDates = new ArrayList<>();
	public Date startRange;
	public Date endRange;

	public void copy(TimeTableStory other) {
		benchmarkCol = other.benchmarkCol;
		varCols = other.varCols == null ? null : new ArrayList<>(other.varCols);
		startRange = other.startRange;
		endRange = other.endRange;
	}

	public String emitAnnualized(String formatted) {
		return "<span title='annualized'>" + formatted + "</span>";
	}

	/** the report's column for the benchmark (and one per var) */
	public void emitBenchmarkColumn() {
		result.addColumnNames(label(benchmarkCol));
		if (hasVars()) {
			for (int col : varCols) {
				result.addColumnNames(label(col));
			}
		}
	}

	public boolean hasVars() {
		return varCols != null && !varCols.isEmpty();
	}

	/** the total return as an annual one (both percents) */
	protected double adjustToAnnual(double totalReturn) {
		double geo = FinanceUtil.adjustToAnnual(startRange, endRange, 1 + totalReturn / 100);
		return (geo - 1) * 100;
	}

	/** fills the scores from the model; returns the number of rows */
	protected int calcTimeRows(TimeTableModel model) {
		int rows = model.getRowCount();
		scores = column(model, columnIndex);
		benchmarkScores = benchmarkCol < 0 ? new double[rows] : column(model, benchmarkCol);
		if (hasVars()) {
			varScores = new ArrayList<>();
			for (int col : varCols) {
				varScores.add(column(model, col));
			}
		}
		for (int i = 0; i < rows; i++) {
			startDates.add(new Date(((Number) model.getValueAt(i, 0)).longValue()));
		}
		return rows;
	}

	/** the first line of the chart (the strategy's return), after the date and any price columns */
	@Override
	protected int getDefaultColumn() {
		for (int col = 1; col < table.getColumnCount(); col++) {
			if (((TimeTableModel) table).isPrimary(col)) {
				return col;
			}
		}
		return super.getDefaultColumn();
	}

	/** whether the other lines are told about too */
	protected boolean checkForVars() {
		return false;
	}

	/** whether every other column counts as a var, not only the chart lines */
	protected boolean includeAllVars() {
		return false;
	}

	@Override
	protected void init() {
		result = new EyeTable("report");
		TimeTableModel model = (TimeTableModel) table;
		startRange = new Date(model.getFirstDate());
		endRange = new Date(model.getLastDate());
		startDates = new ArrayList<>();
		benchmarkCol = findBenchmark(model);
		varCols = null;
		if (checkForVars()) {
			varCols = new ArrayList<>();
			for (int col = 1; col < model.getColumnCount(); col++) {
				if (col != columnIndex && col != benchmarkCol && (includeAllVars() || model.isPrimary(col))) {
					varCols.add(col);
				}
			}
		}
		timeFrameInit();
		calcTimeRows(model);
		timeFrameUpdate();
	}

	protected abstract void timeFrameInit();

	protected abstract void timeFrameUpdate();

	private double[] column(EyeTableModel model, int col) {
		double[] values = new double[model.getRowCount()];
		for (int i = 0; i < values.length; i++) {
			values[i] = model.getDoubleAt(i, col);
		}
		return values;
	}

	/** the first of the table's benchmark columns, else the last chart line other than the told one */
	private int findBenchmark(TimeTableModel model) {
		List<?> names = (List<?>) model.getTable().get(BENCHMARK_NAMES);
		if (names != null) {
			for (Object name : names) {
				if (model.getTable().containsColumn(String.valueOf(name))) {
					return model.findColumn(String.valueOf(name));
				}
			}
		}
		for (int col = model.getColumnCount() - 1; col > 0; col--) {
			if (col != columnIndex && model.isPrimary(col)) {
				return col;
			}
		}
		return -1;
	}

	private String label(int col) {
		return col < 0 ? "Benchmark" : table.getColumnLabel(col);
	}
}
