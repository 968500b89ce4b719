package eye.swing.common.graph;

import com.jidesoft.chart.util.Pair;

/**
 * Helpers shared by the charts.
 */
public class ChartUtil {

	/**
	 * True if a line with range <code>other</code> reads well on an axis already spanning <code>mine</code>: the
	 * two ranges overlap and their spreads are within a factor of five of each other.
	 */
	public static boolean compatableAxis(Pair<Double, Double> mine, Pair<Double, Double> other) {
		if (mine == null || other == null) {
			return false;
		}
		double myLow = mine.getFirst(), myHigh = mine.getSecond();
		double low = other.getFirst(), high = other.getSecond();
		if (high < myLow || low > myHigh) {
			return false;
		}
		double mySpread = Math.abs(myHigh - myLow);
		double spread = Math.abs(high - low);
		if (mySpread == 0 || spread == 0) {
			return mySpread == spread;
		}
		double ratio = mySpread / spread;
		return ratio <= 5 && ratio >= 0.2;
	}
}
