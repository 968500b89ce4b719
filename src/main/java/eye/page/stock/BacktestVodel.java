package eye.page.stock;

import eye.client.yaml.HasAccountDataService;
import eye.util.DateUtil;
import eye.vodel.Vodel;
import eye.vodel.common.graph.TimeChartVodel;

import java.util.Date;

/**
 * The backtest of a filter page: the return chart and the map of the
 * positions taken.
 */
public class BacktestVodel extends Vodel {

	public final TimeChartVodel chart;

	public final BackMapVodel map;

	public BacktestVodel() {
		setLabel("Backtest");
		TimeChartVodel graph = TimeChartVodel.createGraph("chart", "Backtest", new Date(), new Date());
		// the server sends the backtest's lines as "chart"
		graph.setName("chart");
		chart = add(graph);
		map = add(new BackMapVodel("map", this));
		// the positions are the server's answer, as the chart (TimeChartDatum saves nothing): sent back, the
		// merged ticker table would be merged again when loaded
		map.saved = false;
	}

	/** asks the server to backtest the page; the result fills chart and map */
	public void callBacktest() {
		HasAccountDataService.get().backtest(null);
	}

	/** the number of positions held over the shown range, as text */
	public String emitPositionRange() {
		// No source counts as 0 positions; 1 gives "1 position", 3 gives "3 positions".
		int count = map.getSource() == null ? 0 : map.getSource().getRowCount();
		String text = count + (count == 1 ? " position" : " positions");
		// The dates are added only when both ends of the range are set.
		if (chart.range.getBeginDate() != null && chart.range.getEndDate() != null) {
			text += " from " + DateUtil.format(chart.range.getBeginDate()) + " to "
					+ DateUtil.format(chart.range.getEndDate());
		}
		return text;
	}

	public boolean hasData() {
		return chart.getRowCount() > 0;
	}
}
