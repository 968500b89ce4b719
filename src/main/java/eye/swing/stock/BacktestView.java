package eye.swing.stock;

import eye.page.stock.BackChartView;
import eye.page.stock.BacktestVodel;
import eye.swing.AbstractView;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.treemap.BackMapView;

import java.awt.BorderLayout;

/**
 * A backtest: its chart in the backtest dock, and the positions it held in a dock of their own.
 */
public class BacktestView extends AbstractView<BacktestVodel> {

	public BackChartView chart;
	public BackMapView map;
	/** the dock of the chart */
	public EyeDock chartDock;
	public EyeDock positionsDock;

	/** runs the backtest of the page */
	public void callBacktest() {
		if (S.setEditor(null)) {
			vodel.callBacktest();
		}
	}

	/** the same, from the menu */
	public void backtestUpdate() {
		callBacktest();
	}

	@Override
	public void display() {
		setLayout(new BorderLayout());
		if (vodel.chart.getWidget() == null) {
			// the backtest's chart is drawn by the backtest chart view
			vodel.chart.setType("BackChart");
		}
		chart = (BackChartView) ensureWidget(vodel.chart);
		chart.backtest = this;
		add(chart, BorderLayout.CENTER);
		if (vodel.map.getWidget() != null) {
			// the page already shows the positions (a portfolio's results are its positions)
			map = (BackMapView) vodel.map.getWidget();
			return;
		}
		positionsDock = (EyeDock) S.docker.mgr.getFrame("Positions");
		if (positionsDock == null) {
			positionsDock = S.docker.north("Positions", "lib/images/positions.png");
		}
		map = (BackMapView) ensureWidget(vodel.map);
		map.setDock(positionsDock);
		positionsDock.setContentPane(map);
	}

	/** shows the backtest's chart */
	public void displayBacktest() {
		chartDock = getDock() != null ? getDock() : chart.getDock();
		if (chartDock != null) {
			S.docker.showFrame(chartDock);
		}
	}

	@Override
	public void setDock(EyeDock dock) {
		super.setDock(dock);
		chartDock = dock;
		if (chart != null) {
			chart.setDock(dock);
		}
	}

}
