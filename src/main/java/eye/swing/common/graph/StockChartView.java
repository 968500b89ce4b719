package eye.swing.common.graph;

/**
 * The chart of a stock pick or trading model page (a TimeChartVodel whose type is "StockChart"). It is drawn as
 * any time chart.
 */
public class StockChartView extends TimeChartView {
}
