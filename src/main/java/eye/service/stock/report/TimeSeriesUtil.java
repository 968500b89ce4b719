package eye.service.stock.report;

import java.util.Date;

import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Alpha and beta of a return series against its benchmark.
 */
public class TimeSeriesUtil {

	/** the slope of the returns regressed on the benchmark's returns over the same days */
	public static double beta(double[] scores, double[] bench) {
		SimpleRegression regression = new SimpleRegression();
		int n = Math.min(scores.length, bench.length);
		for (int i = 0; i < n; i++) {
			if (!Double.isNaN(scores[i]) && !Double.isNaN(bench[i])) {
				regression.addData(bench[i], scores[i]);
			}
		}
		double beta = regression.getSlope();
		return Double.isNaN(beta) ? 0 : beta;
	}

	/**
	 * Jensen's alpha, annualized, in percent: the annual return above what the
	 * beta predicts from the benchmark, both measured over the risk free rate
	 * (the treasury). Returns are growth factors over the whole span.
	 */
	public static double alpha(double beta, Date from, Date to, double geoReturn, double geoBench) {
		double annual = FinanceUtil.adjustToAnnual(from, to, geoReturn) - 1;
		double annualBench = FinanceUtil.adjustToAnnual(from, to, geoBench) - 1;
		double riskFree = riskFreeRate(from, to);
		double alpha = annual - (riskFree + beta * (annualBench - riskFree));
		return alpha * 100;
	}

	/** the annual risk free rate over the span (0 when the treasury table cannot be had) */
	private static double riskFreeRate(Date from, Date to) {
		try {
			double geo = FinanceUtil.calcInterest(from, to);
			return FinanceUtil.adjustToAnnual(from, to, geo) - 1;
		} catch (Throwable e) {
			return 0;
		}
	}
}
