package eye.swing.pick;

import eye.page.stock.HoldingPage;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.stock.WelcomeView;

/**
 * The home page: the welcome panel, the holdings across all watchlists and the background backtests.
 */
public class HoldingView extends WatchlistView<HoldingPage> {
	public WelcomeView welcome;
	public EyeDock welcomeDock;
	public EyeDock backtestListDock;

	@Override
	protected void doNullifyFields() {
		super.doNullifyFields();
		welcome = null;
		welcomeDock = null;
		backtestListDock = null;
	}

	@Override
	protected void doRenderBeforeData() {
		welcome = new WelcomeView();
		welcomeDock = S.docker.north("Overview", "home.png");
		welcomeDock.removeScroller(); // the welcome rows fit the dock's width
		welcomeDock.setContentPane(welcome);
		resultDock = S.docker.north("Holdings", "results.png");
		backtestListDock = BacktestListView.createDock();
	}

	@Override
	protected void doRenderWithData() {
		tickers = (eye.swing.treemap.TickerMapView) renderChild(vodel.tickers);
		tickers.setDock(resultDock);
		resultDock.setContentPane(tickers);
		backtestListDock.setContentPane(renderChild(vodel.backtests));
	}
}
