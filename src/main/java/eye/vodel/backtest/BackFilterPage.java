/*
 * A backtest variant of the pick-filter page that asks at most once, when it saves, whether to
 * overwrite the original screener. newInstance either hands back a plain PickFilterPage for the
 * stored record, or builds the parent instance and loads its recordData from
 * "BackgroundControl/loadResponse" by label. loadData keeps the record id only when the loaded
 * record belongs to the current user.
 */
package eye.vodel.backtest;

import eye.page.stock.PickFilterPage;
import eye.service.AuthService;
import eye.transfer.HttpConnectionService;
import eye.util.collection.MapUtil;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.RenderingService;

import java.util.HashMap;

public class BackFilterPage extends PickFilterPage {

	/**
	 * Set to true by shouldSave, and then both shouldSave and newInstance stop prompting or
	 * reloading.
	 */
	private boolean shouldSave;
	
	public boolean usingCachedValues = true;
	
	
	@Override
	public PageVodel newInstance(boolean copyCrumbs) {
		// Once saving is confirmed, the new instance just points at the saved record instead of
		// reloading backtest results.
		if (shouldSave) {
			assert getRecordId() != null;
			if (getRecordId() != null) {
				    PickFilterPage page = new PickFilterPage();
					page.setRecordId(getRecordId());
				return page;
				
			}
		}
				
		PageVodel vodel = super.newInstance(copyCrumbs);
	
		HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;
		HashMap<String, String> args = MapUtil.create("label", getLabel());
		vodel.recordData = Env.getConnectionService().get("BackgroundControl/loadResponse", args);		
		return vodel;		
	}
	
	@Override
	public boolean shouldSave() {
		recordData = null;
		if (shouldSave)
			return true;
		if (getRecordId() != null) {
			// A "no" leaves the flag false, so the question is asked again on the next call.
			shouldSave = RenderingService.get().ask("Do you want to save this backtest over the original screener?");
			return shouldSave;
		}
			
		shouldSave = true; // only ask about saving once per controller
		return true;
	}

	@Override
	protected void loadData() {
		super.loadData();
		setOutOfDate(true);
		setDirty(false);
		
		Long id = recordData.getId();
		String recordAccount = (String) recordData.require("recordAccount");
		// A record owned by another account loses its id and takes the current user as its
		// account.
		if (id != null && recordAccount.equals(AuthService.get().getUserName())) {
			setRecordId(id);
		}
		else {
			setRecordId(null);
			setRecordAccount(AuthService.get().getUserName());
		}
	}

}
