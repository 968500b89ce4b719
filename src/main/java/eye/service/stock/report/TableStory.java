/*
 * Turns one column of an EyeTableModel into a report table of summary statistics and percentiles.
 * report() stores the table, resolves the column, runs the init hook, then calls emitReport, which
 * writes rows into the inherited result. emitSummary and emitPercentiles read scores, which this
 * class reads but never assigns.
 */
package eye.service.stock.report;

import eye.client.yaml.TimeTableModel;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.transfer.EyeType;

import java.util.Arrays;

import org.apache.commons.math3.stat.descriptive.AbstractUnivariateStatistic;
import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math3.stat.descriptive.rank.Median;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;
import org.jsoup.nodes.Element;

/**
 * given a math table, generates a story, such as percentile.
 */
public abstract class TableStory extends AbstractTableStory {

	
	public Element root;  // used by inherited class.

	public int columnIndex;  // the column to give the story on.

	public EyeTableModel table;
	
	
	/**
	 * set when the source table holds monte carlo columns.
	 */
	public boolean isMonte;

	protected double[] scores;


	public double[] getSortedScores() {
		// Sorts a copy so that scores keeps its original row order.
		double[] sorted = Arrays.copyOf(scores, scores.length);
		Arrays.sort(sorted);
		return sorted;
	}
	

	public final EyeTable report(EyeTableModel table) {
		return report(table, null);
	}

	public final EyeTable report(EyeTableModel table, Object colName) {
		setData(table, colName);
		if (table.getColumnCount() > 4 && table.getColumnName(3).contains("monte-")) {
			// we have a full table.
			isMonte = true;
		}

		// With no scores, result is returned without any rows being emitted.
		if (scores.length == 0) {
			return result;
		} else {
			emitReport();
			if (isMonte) {
				// check for duplicate columns. Remove if necessary.
				String colNameStr = result.getColumnName(1);
				// In monte carlo tables, column 1 is removed when its name starts with "Returns".
				if (colNameStr.startsWith("Returns")) {
					result.removeColumn(1);
				}
			}
			return result;
		}
	}

	public void setSource(TimeTableModel source) {
		setData(source, null);
	}

	protected void calcDataColumn(Object col) {
		// A String is looked up by name, null falls back to column 1, and any other value is cast
		// to Integer.
		if (col instanceof String)
			columnIndex = table.findColumn((String) col);
		else if (col == null) {
			columnIndex = getDefaultColumn();
		} else
			columnIndex = (Integer) col;
	}

	protected void emitPercentiles(double[] data) {
		Percentile p = new Percentile();
		p.setData(data);

		// Percentile takes quantiles on a 0–100 scale, so 2.5 means the 2.5th percentile; each one
		// becomes its own row.
		double[] quartiles = { 1, 2.5, 5, 10, 25, 50, 75, 90, 95, 97.5, 99 };
		for (double quart : quartiles) {
			p.setQuantile(quart);
			result.addRow(quart, EyeType.Percent.format(p.evaluate()));
		}

	}

	protected void emitSummary() {

		emitSummaryRow("<b>Average</b> ", new Mean());
		emitSummaryRow("<b>Median</b> ", new Median());
		emitSummaryRow("<b>Standard Deviation</b>", new StandardDeviation());

	}

	protected void emitSummaryRow(String label, AbstractUnivariateStatistic function) {
		// Evaluated over the whole scores array; the value is then formatted as a percent.
		double value = function.evaluate(scores);

		result.addRow(label, EyeType.Percent.format(value));

	}

	protected int getDefaultColumn() {
		// the return score.
		return 1;
	}

	protected void init() {
		// do nothing. Used by subclass.
	}

	protected void setData(EyeTableModel table, Object colName) {
		// The table is set first because calcDataColumn calls findColumn on it, and init runs last
		// so it sees both the table and the column.
		this.table = table;
		calcDataColumn(colName);
		init();
	}

}
