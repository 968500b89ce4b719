package eye.service.stock.report;

import eye.util.NumberUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The compounded returns of a backtest over the range: the total return of
 * the strategy, of the benchmark and of each other line, and the drawdown.
 */
public class AbsoluteDailyStory extends TimeTableStory {

	/** the largest fall from a high, in percent (negative or 0) */
	public double getDrawdown() {
		double peak = 1;
		double worst = 0;
		for (double score : scores) {
			double value = NumberUtil.toGeoFromPercent(score);
			peak = Math.max(peak, value);
			worst = Math.min(worst, (value / peak - 1) * 100);
		}
		return worst;
	}

	/** the strategy's total return over the range, in percent */
	public double getTotalReturns() {
		return last(scores);
	}

	/** each other line's total return over the range, in percent */
	public List<Double> getVarReturns() {
		if (!hasVars()) {
			return null;
		}
		List<Double> returns = new ArrayList<>();
		for (double[] var : varScores) {
			returns.add(last(var));
		}
		return returns;
	}

	@Override
	protected boolean checkForVars() {
		return true;
	}

	@Override
	protected void emitReport() {
		result.addColumnNames("Summary", "Returns");
		emitBenchmarkColumn();
		List<Object> total = new ArrayList<>();
		total.add("<b>Total Returns</b>");
		total.add(NumberUtil.formatAsPercent(getTotalReturns()));
		total.add(NumberUtil.formatAsPercent(last(benchmarkScores)));
		List<Double> vars = getVarReturns();
		if (vars != null) {
			for (double v : vars) {
				total.add(NumberUtil.formatAsPercent(v));
			}
		}
		result.addRowWithNulls(total);
		List<Object> drawdown = new ArrayList<>();
		drawdown.add("<b>Maximum Drawdown</b>");
		drawdown.add(NumberUtil.formatAsPercent(getDrawdown()));
		result.addRowWithNulls(drawdown);
	}

	@Override
	protected void timeFrameInit() {
	}

	@Override
	protected void timeFrameUpdate() {
	}

	private double last(double[] values) {
		return values.length == 0 ? 0 : values[values.length - 1];
	}
}
