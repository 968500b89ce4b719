package eye.swing.common.graph;

import com.jidesoft.chart.model.ChartPoint;

/**
 * A chart whose points are candles (one per row); selecting a candle selects its row.
 */
public abstract class CandlestickChart extends XYChart {

	/**
	 * A candle: x is the date, y the closing value; index is the row it was made from.
	 */
	public static class CandlePoint extends ChartPoint {
		private final int index;

		public CandlePoint(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}
	}
}
