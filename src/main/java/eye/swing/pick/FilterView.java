/*
 * The base view for editor pages that pick stocks. Rendering comes in two steps.
 * doRenderBeforeData opens the overview, results and backtest docks. doRenderWithData needs those
 * docks: it renders the strategy, the ticker map and the backtest, and puts the last two in their
 * docks. The menu bar gets File, Results, Editor (except on HoldingView), Publish and, when the
 * brokerage service makes one, a brokerage menu. The tool bar gets a split, then refresh and save
 * buttons.
 */
package eye.swing.pick;

import eye.page.stock.FilterPage;
import eye.page.stock.PublishMenu;
import eye.service.integration.BrokerageService;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.menu.EqMenuBar;
import eye.swing.menu.EyeMenu;
import eye.swing.stock.BacktestView;
import eye.swing.stock.DataEditorView;
import eye.swing.stock.EditorMenu;
import eye.swing.stock.EyeFileMenu;
import eye.swing.stock.ResultsMenu;
import eye.swing.strack.EyeToolBar;
import eye.swing.treemap.TickerMapView;
import eye.util.swing.ImageUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Date;

/**
 * An editor page whose formula picks stocks: the formula docks, the results map, the trading rules and the
 * backtest.
 */
public abstract class FilterView<P extends FilterPage> extends DataEditorView<P> {
	public EyeDock resultDock;
	protected EyeDock tradingDock;
	protected EyeDock backtestDock;
	/** the map of the stocks found */
	public TickerMapView tickers;
	protected ResultsMenu resultMenu;
	public BacktestView backtest;

	@Override
	public void addToolBar(EyeToolBar toolBar) {
		customizeToolBar(toolBar);
	}

	public void customizeToolBar(EyeToolBar toolBar) {
		toolBar.split();
		toolBar.add(createRefreshButton());
		toolBar.add(createSaveButton());
	}

	/** shows the results as they were on the given date */
	public abstract void updateAsOf(Date date);

	@Override
	protected void addMenuBarItems(EqMenuBar menuBar) {
		menuBar.add(new EyeFileMenu(this, vodel.getRecordType()));
		createBacktestMenuItem(menuBar);
		if (!(this instanceof HoldingView)) { // the home page has no formula to edit
			menuBar.add(new EditorMenu(this));
		}
		menuBar.add(new PublishMenu());
		EyeMenu brokerage = BrokerageService.createMenu();
		// createMenu may give null, and then the bar has no brokerage menu.
		if (brokerage != null) {
			menuBar.add(brokerage);
		}
	}

	protected Component createBacktestButton() {
		EyeButton button = new EyeButton() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Runs the backtest of the view that doRenderWithData placed in the backtest dock.
				backtest.callBacktest();
			}
		};
		button.setIcon(ImageUtil.getScaledIcon("lib/images/backtest.png", 20, 20));
		button.setToolTipText("<HTML>Backtest<br><i>See how these stocks would have done");
		return button;
	}

	protected void createBacktestMenuItem(EqMenuBar menuBar) {
		// The Results menu is kept in resultMenu as well as added to the bar.
		resultMenu = new ResultsMenu(this, vodel.getRecordType());
		menuBar.add(resultMenu);
	}

	protected Component createRefreshButton() {
		EyeButton button = new EyeButton() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updatePage(true);
			}
		};
		button.setIcon(ImageUtil.getScaledIcon("lib/images/refresh.png", 20, 20));
		button.setToolTipText("<HTML>Refresh<br><i>Find the stocks again with the current formula");
		return button;
	}

	@Override
	protected void doNullifyFields() {
		// Clears every dock, view and menu held here after the super's fields. renderTradingRules
		// relies on tradingDock being null so that it opens a new trading dock on the next render.
		super.doNullifyFields();
		resultDock = null;
		tradingDock = null;
		backtestDock = null;
		tickers = null;
		backtest = null;
		resultMenu = null;
	}

	@Override
	protected void doRenderBeforeData() {
		// The docks are opened empty here, before the data arrives; the super's version is not
		// called.
		overviewDock = S.docker.north("Overview", "overview.png");
		resultDock = S.docker.north("Results", "results.png");
		backtestDock = S.docker.north("Backtest", "backtest.png");
	}

	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		renderChild(vodel.strategy);
		// Each child view is told its dock before it becomes that dock's content.
		tickers = (TickerMapView) renderChild(vodel.tickers);
		tickers.setDock(resultDock);
		resultDock.setContentPane(tickers);
		backtest = (BacktestView) renderChild(vodel.backtest);
		backtest.setDock(backtestDock);
		backtestDock.setContentPane(backtest);
	}

	/** shows the trading rules in the trading dock, with the given title and tool tip */
	protected void renderTradingRules(String title, String toolTip) {
		// The trading dock is opened on the first call only; later calls retitle it and replace
		// its content.
		if (tradingDock == null) {
			tradingDock = S.docker.north(title, "tradingModel.png");
		}
		tradingDock.setTitle(title);
		tradingDock.setToolTipText(toolTip);
		tradingDock.setContentPane(renderChild(vodel.trading));
	}
}
