/*
 * Abstract editor page that builds a strategy of root terms and turns it into stock-pick records.
 * createScaffold adds the current security, trading rules, tear sheet and backtest vodels, and
 * createStrategy adds the strategy. The page counts as backtested once the backtest chart has
 * rows, and doFirstUpdate checks this to decide whether to run. Subclasses build the stock pick
 * page, and prepareStockPickRecord writes the strategy's variable roots and CUZ root into the
 * record.
 */
package eye.page.stock;

import eye.client.yaml.StrategyDatum;
import eye.service.stock.TickerService;
import eye.transfer.EyeRecord;
import eye.util.collection.ListUtil;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.term.OpService;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;

import java.util.List;
import java.util.concurrent.Future;

/**
 * 
 * DataEditorPage filter, which can turn the control tree into stock pick
 * actions.
 */
public abstract class FilterPage<SummaryType extends FilterSummaryVodel>
		extends DataEditorPage<SummaryType> {
    public RootTermVodel screenRoot;
	public TickerMapVodel tickers;
	public SecVodel currentSec;
	public TradingRulesVodel trading;
	public BacktestVodel backtest;
	public PageVodel slavePick;

	public int popupTabIndex = 0;
	public EyeRef slaveTradingModel;

	/**
	 * Casts the current page, so it must only be called while a FilterPage is active.
	 */
	public static FilterPage get() {
		return (FilterPage) Env.getPage();
	}

	@Override
	public void doFirstUpdate(Future realWorker) {
		// skipped once a backtest has been loaded
		if (!isBacktested()) {
			super.doFirstUpdate(realWorker);
		}
	}

	@Override
	public ToolTreeVodel ensureControlTree() {
		return Env.ensureGlobal(FilterControlTreeVodel.class);
	}

	/**
	 * Column names in the ticker table that are kept out of the visible grid.
	 */
	public List<String> getHiddenColumns() {
		return ListUtil.createArray(new String[] { "TickerId", "cat-index",
				TickerService.ROW_ID, "active", "PickId", "reason", "weight",
				"watchlist-type", "BeginDate", "EndDate", "stop_loss",
				"stop_gain", "Exchange" });
	}

	@Override
	public String getHtmlOverview() {
		return summary.getHtmlOverview();

	}

	public TickerMapVodel getPrimaryTickers() {
		return tickers;
	}

	public RefVodel getTradingModel() {
		return trading.tradingModel;
	}
	
	

	/**
	 * Depends on backtest, which exists only after createScaffold has run.
	 */
	public boolean isBacktested() {
		return backtest.chart.getRowCount() > 0;
	}

	@Override
	public boolean isHomeFor(PageVodel vodel) {
		return vodel instanceof FormulaPage;
	}

	/**
	 * A custom score is one present in the environment under "score".
	 */
	public boolean isScoreCustom() {
		return Env.get("score") != null;
	}

	public abstract StockPickPage prepareForStockPick();
	
	public void setTradingModel(RefVodel tradingModel) {
		trading.tradingModel = tradingModel;
	}

	@Override
	protected void createScaffold() {
		// The current security is read-only and does not count toward out-of-date checks.
		currentSec = add(new SecVodel("currentSec", true));
		currentSec.setReadOnly(true);
		currentSec.setIgnoreForOutOfDate(true);

		trading = add(new TradingRulesVodel());
		createTearSheet();
		backtest = add(new BacktestVodel());
	}

	@Override
	protected void createStrategy() {
		// Called for its side effect only, before the strategy is constructed; the return value is
		// discarded.
		OpService.get();
		strategy = new StrategyVodel();
		add(strategy);
	}

	/**
	 * saves the variable roots and the CUZ root of the strategy into the record
	 */
	protected void prepareStockPickRecord(EyeRecord record) {
		for (RootTermVodel child : strategy.getRootTerms()) {
			// Requires op to be non-null on every root term, because equals is called on it.
			if (child.isVarRoot() || child.op.equals(Ops.CUZ_ROOT)) {
				StrategyDatum.saveRootTerm(strategy, record, child);
			}
		}
	}

}
