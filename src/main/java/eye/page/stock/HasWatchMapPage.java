/*
 * An abstract filter page that adds a whitelist of handpicked tickers, which are bought even when
 * they fail the filter. It also hands a selected ticker over to a slave WatchPickPage.
 */
package eye.page.stock;

import eye.client.service.stock.ClientPositionService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

/**
 * Pick Page which has associated concept of a custom universe to filter on.
 * 
 */
public abstract class HasWatchMapPage<SummaryType extends FilterSummaryVodel>
		extends FilterPage<FilterSummaryVodel> {

	public TickerListVodel whitelist;

	public abstract boolean isInPast();

	/**
	 * Trading only when not browsing and the page currently in Env is a saved record.
	 */
	public boolean isTrading() {
		return !browsing
				&& Env.getPage().isNewRecord() == false;
	}

	public abstract void neverBuy(String ticker);

	/**
	 * The pick page gets the saved model's value if there is one, or a blank model ref when the
	 * strategy has no variable roots. Otherwise it gets a ref whose recordData holds the unsaved
	 * strategy. The new page is then marked browsing and slave and kept as slavePick.
	 */
	@Override
	public StockPickPage prepareForStockPick() {
		WatchPickPage stockPick = new WatchPickPage();
		String ticker = tickers.getSelectedTickerId();
		stockPick.setTicker(ticker);
		if (getTradingModel().getRecordId() != null) {
			stockPick.tradingModel
					.setValue(getTradingModel().getValue(), false);
		} else if (strategy.getVarRoots().size() == 0) {
			stockPick.tradingModel.setValue(new EyeRef(EyeType.tradingModel),
					false);
		} else {
			// unsaved model: carry the strategy roots along as record data
			EyeRef ref = new EyeRef(EyeType.tradingModel);
			EyeRecord record = new EyeRecord();
			prepareStockPickRecord(record);
			ref.recordData = record;
			stockPick.tradingModel.setValue(ref, false);
		}
		stockPick.browsing = true;
		stockPick.setSlave(true);
		slavePick = stockPick;
		return stockPick;
	}

	@Override
	protected void conf(Env env, Mode mode) {
		super.conf(env, mode);
		env.ensureService(ClientPositionService.class);
	}

	/**
	 * The whitelist is added after the parent's scaffold, and the tear sheet is loaded last.
	 */
	@Override
	protected void createScaffold() {
		super.createScaffold();
		whitelist = add(new TickerListVodel("whitelist"));
		whitelist.setLabel("Handpicked Stocks(bought even if they don't match)");
		whitelist.inputLabel = "<HTML>Add stocks or ETFS below. <br><i>Use  commas to add multiple tickers.";
		whitelist.emptyText = "Click to add stocks";
		whitelist.setToolTip("<HTML><h3>Add individual stocks </h3> Click to add/remove stocks");
		loadTearSheet();
	}
}
