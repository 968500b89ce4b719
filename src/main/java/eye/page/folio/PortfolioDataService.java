/*
 * Loads and edits the portfolio shown on the current page, sending named actions to the server and
 * reloading the page after a delete. load builds one of two request forms, depending on the page's
 * professor flag, and defers the fetch through runLazy. The other actions reuse the current page's
 * record id. init sets the request root that these calls depend on.
 */
package eye.page.folio;

import eye.page.stock.EditorDataService;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.OrderService;
import eye.service.stock.StockOrder;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.HttpConnectionService;
import eye.util.NumberUtil;
import eye.vodel.page.Env;

import java.util.List;
import java.util.Map;

public class PortfolioDataService extends EditorDataService<PortfolioPage> {
	public static PortfolioDataService get() {
		return (PortfolioDataService)Env.getDataService();
	}

	@Override
	public void addLocks() {
		super.addLocks();
		// Registers an extra lock under the same name as the saveGrade action submitted below.
		new EyeService.MyLock("saveGrade");

	}

	/**
	 * Lets the brokerage service check the page's record id, then reloads the current page in
	 * every case, whatever that check finds.
	 */
	public void checkForPortfolioReload() {
		SimBrokerageService.checkIfReloadIsNeeded(getPage().getRecordId());
		Env.getPage().reload();
	}

	public void deleteOrder(long orderId) {
		doEagerAction("deleteOrder", "orderId", orderId);
		// Only deleting triggers the reload here; updateOrder sends its change without one.
		checkForPortfolioReload();
	}

	public void load() {
		ready();
		Runnable task = () -> {
			watch.report("start-load");
			PortfolioPage page = (PortfolioPage) getPage();
			// A professor browses a requested portfolio over a start and end range; everyone else
			// loads their own portfolio. Both requests carry a task id built from the instance id.
			if (page.professor) {
				Map<String, String> params = HttpConnectionService.createParams("id", page.requestedPort,
						"startDate", page.requestedStart, "endDate", page.requestedEnd, "client-task-id",
						"FOLIO-" + EyeData.getInstanceId());
				doLoad("browsePortfolio", params);
			} else {
				Map<String, String> params = HttpConnectionService.createParams("client-task-id",
						"FOLIO-" + EyeData.getInstanceId());
				doLoad("loadPortfolio", params);
			}

		};
		// The fetch is queued under the key "init" rather than run inline, after ready() has been
		// called.
		runLazy("init", task);
	}

	public void saveGrade(final Double value) {
		// The grade goes with the current page's record id, and once the action completes the
		// callback reports the page label and the value as a percent.
		submitAction("saveGrade", null,
				HttpConnectionService.createParams("portId", Env.getPage().getRecordId(), "grade", value),
					() -> ServiceEnv.report("<HTML>Saved Grade for <b>"
							+ Env.getPage().getLabel() + "</b>:"
							+ NumberUtil.formatAsPercent(value)));
	}

	public void updateOrder(List<StockOrder> orders) {
		EyeRecord record = OrderService.get().toRecord(orders);
		doEagerAction("updateOrders", record, null);
	}

	@Override
	protected void init() {
		super.init();
		// Set after super.init() so that this root replaces whatever the parent assigned.
		root = "PortfolioWorld/";
	}
}
