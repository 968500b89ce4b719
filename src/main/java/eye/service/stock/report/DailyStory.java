/*
 * Produces daily-based summary rows for a strategy: annualized returns, beta against a benchmark
 * column, and alpha. Totals and variant returns come from an AbsoluteDailyStory. calcTimeRows
 * turns each table row into percent scores for the strategy, the benchmark and each variant
 * column, plus a start date. appendReport writes the annualized-returns row, and when more than
 * two scores exist it writes beta and alpha rows. Alpha is computed lazily and cached, and beta is
 * set as a side effect of computing it.
 */
package eye.service.stock.report;

import eye.client.yaml.TimeTableModel;
import eye.transfer.EyeTable;
import eye.util.ExceptionUtil;
import eye.util.NumberUtil;
import eye.util.charactoristic.GeoRange;
import eye.util.charactoristic.PercentRange;
import eye.util.collection.ArrayUtil;
import eye.util.collection.ListUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

@PercentRange
public class DailyStory extends TimeTableStory {

	double totalReturns;
	List<Double> varReturns;
	double benchReturn;
	/**
	 * NaN marks a value not yet computed; getAlpha relies on this to trigger calcAlpha.
	 */
	private double beta = Double.NaN;
	private double alpha = Double.NaN;
	public AbsoluteDailyStory absolute;

	public DailyStory(AbsoluteDailyStory source) {
		this.absolute = source;
		totalReturns = source.getTotalReturns();
		varReturns = source.getVarReturns();
		benchmarkCol = source.benchmarkCol;
		// The benchmark return is the last benchmark score of the source, which is taken as its
		// cumulative value.
		benchReturn = source.benchmarkScores[source.benchmarkScores.length - 1];
	}

	public void appendReport(TimeTableModel data, EyeTable result) {
		setData(data, null);

		// One cell each for the strategy, the benchmark and every variant return, in the
		// varReturns order.
		List<Object> annual = ListUtil.<Object> create(
				"<b title=''>Annualized Returns</b>", returnHelper(totalReturns),
				returnHelper(benchReturn));
		if (varReturns != null)
			for (double d : varReturns)
				annual.add(returnHelper(d));
		result.addRowWithNulls(annual);

		// Alpha needs at least two data points, and calcAlpha throws below that, so rows are only
		// added with three or more.
		if (scores.length > 2) {
			assert !Double.isNaN(totalReturns) : totalReturns
					+ " should not generate a nan return";
			emitAnnualAlpha(result);
		}
	}

	@GeoRange
	public double calcAlpha() {
		if (scores.length < 2)
			throw new IllegalStateException(
					"Cannot compute alpha with only 1 data point");

		beta = TimeSeriesUtil.beta(scores, benchmarkScores);
		assert !Double.isNaN(beta);

		// beta must be assigned before this call, because alpha reads it.
		alpha = alpha(totalReturns, beta);
		assert !Double.isNaN(alpha) : totalReturns
				+ " should not generate a nan alpha with " + beta + " as beta ";

		return alpha;
	}

	/**
	 * Emits beta unformatted, unlike emitAnnualAlpha, and adds the beta row before the alpha row.
	 */
	public void emitAlphaAndBeta(EyeTable result) {
		double alpha = getAlpha();
		assert !Double.isNaN(alpha);
		List<Object> betaRow = ListUtil
				.<Object> create(
						"<b title='Beta Return, using daily Beta against benchmark '>Beta (Daily) </b>",
						beta, null);
		List<Object> alphaRow = ListUtil
				.<Object> create(
						"<b title='Annual Alpha Returns, using Daily Beta against benchmark and 1y treasury for risk free calculation'>Annualized Alpha</b>",
						NumberUtil.formatAsPercent(alpha), null);
		if (hasVars()) {
			// Variant returns are paired with varScores by position, so varReturns must hold at
			// least as many entries as varScores.
			Iterator<Double> it = varReturns.iterator();
			for (double scores[] : varScores) {
				assert scores.length == benchmarkScores.length : scores.length
						+ " should have been " + benchmarkScores.length
						+ " for:\n" + ArrayUtil.toString(scores);
				double varBeta = TimeSeriesUtil.beta(scores, benchmarkScores);
				betaRow.add(varBeta);

				double geoReturn = it.next();
				double varAlpha = (alpha(geoReturn, varBeta));
				alphaRow.add(NumberUtil.formatAsPercent(varAlpha));
			}
		}

		result.addRowWithNulls(betaRow);
		result.addRowWithNulls(alphaRow);
	}

	public double getAlpha() {
		if (Double.isNaN(alpha))
			return calcAlpha();
		return alpha;
	}

	public double getBeta() {
		return beta;
	}

	public EyeTable report(DailyStory baseStory) {
		copy(baseStory);
		return report(baseStory.table);
	}

	@Override
	protected double adjustToAnnual(double totalReturn) {
		// Annualizing goes through convertToAnnualFromTotal, which uses the story's start and end
		// range.
		throw ExceptionUtil.throwUnsupported();
	}

	@Override
	protected int calcTimeRows(TimeTableModel tableMod) {
		int totalCount = tableMod.getRowCount();
		// Arrays are sized to the full row count, so every row gives one score and one start date.
		scores = new double[totalCount];
		benchmarkScores = new double[totalCount];
		if (hasVars()) {
			varScores = new ArrayList();
			for (int i = 0; i < varCols.size(); i++)
				varScores.add(new double[scores.length]);
		}

		for (int i = 0; i < totalCount; i++) {
			scores[i] = NumberUtil.toPercentFromGeo((Double) tableMod
					.getRawValueAt(i, columnIndex));
			benchmarkScores[i] = NumberUtil.toPercentFromGeo((Double) tableMod
					.getRawValueAt(i, benchmarkCol));

			// Column 0 holds the row time in epoch milliseconds.
			long time = (Long) tableMod.getValueAt(i, 0);
			startDates.add(new Date(time));

			if (hasVars()) {
				int index = 0;
				// Variant columns fill varScores in varCols order, which is the order used later
				// when pairing with varReturns.
				for (int j : varCols) {
					double[] scor = varScores.get(index++);
					scor[i] = NumberUtil.toPercentFromGeo((Double) tableMod
							.getRawValueAt(i, j));
					assert !Double.isNaN(scor[i]) : tableMod.getRawValueAt(
							i, j)
							+ " is nan from "
							+ startDates.get(startDates.size() - 1);

				}

			}
		}

		assert startDates.size() == scores.length;

		return totalCount;
	}

	@Override
	protected boolean checkForVars() {
		return true;
	}

	@GeoRange
	protected double convertToAnnualFromTotal(double geoValue) {
		return FinanceUtil.adjustToAnnual(startRange, endRange, geoValue);
	}

	@Override
	protected void emitReport() {
		result.addColumnNames("Summary", "Returns");
		emitBenchmarkColumn();
	}

	@Override
	protected boolean includeAllVars() {
		return false;
	}

	@Override
	protected void timeFrameInit() {
	}

	@Override
	protected void timeFrameUpdate() {
	}

	private double alpha(double geoReturn, double beta) {
		TimeTableModel data = (TimeTableModel) table;

		// A loss beyond total, e.g. -120, is clamped to -100 with no risk-free adjustment; other
		// values go back to geometric form with the benchmark and the table's first and last
		// dates.
		if (geoReturn < -100.0) // bankruptcy, no need to adjust to rf
			return -100.0;
		return TimeSeriesUtil.alpha(beta, new Date(data.getFirstDate()),
				new Date(data.getLastDate()), NumberUtil
						.toGeoFromPercent(geoReturn), NumberUtil
						.toGeoFromPercent(benchReturn));
	}

	private void emitAnnualAlpha(EyeTable result) {
		double alpha = getAlpha();
		assert !Double.isNaN(alpha);

		List<Object> annualRow = ListUtil
				.<Object> create(
						"<b title='Annual Alpha Returns, using Daily Beta against benchmark and 1y treasury for risk free calculation'>Annualized Alpha</b>",
						NumberUtil.formatAsPercent(alpha), null);
		List<Object> betaRow = ListUtil
				.<Object> create(
						"<b title='Daily Beta Returns, note this will be slightly different then monthly beta returns'>Daily Beta</b>",
						NumberUtil.formatDecimal(beta), null);
		if (hasVars()) {
			Iterator<Double> it = varReturns.iterator();
			for (double scores[] : varScores) {
				assert scores.length == benchmarkScores.length : scores.length
						+ " should have been " + benchmarkScores.length
						+ " for:\n" + ArrayUtil.toString(scores);
				double varBeta = TimeSeriesUtil.beta(scores, benchmarkScores);
				double geoReturn = it.next();
				double varAlpha = (alpha(geoReturn, varBeta));
				annualRow.add(NumberUtil.formatAsPercent(varAlpha));
				betaRow.add(NumberUtil.formatDecimal(varBeta));
			}
		}

		result.addRowWithNulls(betaRow);
		result.addRowWithNulls(annualRow);
	}

	private String returnHelper(double ret) {

		// Input is a percent total; it is converted to geometric, annualized over the story range,
		// then formatted back as a percent.
		ret = NumberUtil.toGeoFromPercent(ret);
		double geoReturn = convertToAnnualFromTotal(ret);

		return emitAnnualized(NumberUtil.formatGeoAsPercent(geoReturn));

	}

}
