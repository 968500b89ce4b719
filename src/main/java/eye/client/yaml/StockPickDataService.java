/*
 * Builds and exchanges the server record for a stock pick page; the record-building and trading
 * model methods read the current page from Env and cast it to StockPickPage, so they only work
 * while such a page is shown. createUpdateRecord extends the base record with the page's trading
 * model name, id and description, plus the watchlist id on a WatchPickPage. loadFromTradingModel
 * fetches a record for the page's ticker and trading model and populates the fields from it.
 * saveToTradingModel puts the page's YAML to the server and moves to a TradingModelPage built from
 * the saved record.
 */
package eye.client.yaml;

import eye.client.connection.ClientConnectionService;
import eye.page.stock.EditorDataService;
import eye.page.stock.NavService;
import eye.page.stock.StockPickPage;
import eye.page.stock.TradingModelPage;
import eye.page.stock.WatchPickPage;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.util.Map;

public class StockPickDataService extends EditorDataService 
{

	@Override
	public EyeRecord createUpdateRecord() {
		StockPickPage page = (StockPickPage) Env.getPage();
		ready();
		EyeRecord local = super.createUpdateRecord();
		// Only a WatchPickPage carries a watchlist, so other stock pick pages send no
		// WATCHLIST_ID.
		if (page instanceof WatchPickPage) {
			WatchPickPage watch = (WatchPickPage) Env.getPage();
			local.set(EyeData.WATCHLIST_ID,watch.watchlist.getRecordId());
		}
		local.set(EyeData.TRADING_MODEL_NAME, page.tradingModel.getRecordName());
		local.set(EyeData.TRADING_MODEL_ID, page.tradingModel.getRecordId());
		local.set("tradingModel.label", page.tradingModel.getRecordId());
		local.set("tradingModel.description", page.tradingModel.getRecordDescription());
		return local;
	}
	
	@Override
	public boolean isUpdated() {
		// Updated state comes straight from isReady, so no per-field change tracking happens here.
		return isReady();
	}
	
	public void loadFromTradingModel() {
		ready(); 
		// Catching Throwable sends failed assertions, request errors and populate failures down
		// one path: log, emergency report, then a forced page reload to reset client state.
		try {
			watch.report("Start loading data");
			StockPickPage page = (StockPickPage) Env.getPage();
			Map<String, String> params = createParams(page.getRecordId());
			assert page.getTicker() != null;
	        params.put("ticker", page.getTicker());
	        params.put("tradingModelId", page.tradingModel.getRecordId().toString());
			
			assert root != null;
			EyeRecord loaded = get(root+"loadFromTradingModel", params); 
			watch.report("Finished loading data");
			populateFields(loaded);
			watch.report("Finished Populating fields");
		 
		} catch (Throwable e) {
			Log.warning(e);
			Env.getRenderingService().emergencyReport("Sorry we ran into a fatal error. We added the error to your logs and are now trying to reset your client's state");
			Env.getPage().reload(true);
		}
	}

	@Deprecated
	public void saveToTradingModel() {
		EyeRecord local = createUpdateRecord();
		StockPickPage page = (StockPickPage) Env.getPage();
		local.setDescription("A trading model designed for " + page.getSimpleLabel());
		Map<String, String> args = createLocalArgs();
		String yaml = local.toYaml();
		autosave(yaml);
		String path = getPage().dataPath + "Control/saveToTradingModel";
		EyeRecord saved = ClientConnectionService.get().put(path, yaml, args);
		// A response without an id is only logged, and the user stays on this page.
		if (saved.getId() != null) {
			TradingModelPage newPage = new TradingModelPage();
			newPage.setRecord(saved);
			// from the event thread: leaving the page cancels this page's own worker, which the teleport would run in
			Env.getRenderingService().runOnRenderingThread(() -> NavService.get().teleportTo(newPage), false);
		} else {
			Log.warning("Missing id from:" + saved.toYaml());
		}
	}

}
