package eye.page.stock;

import eye.client.service.stock.EqClientAuthService;
import eye.client.yaml.HasAccountDataService;
import eye.transfer.EyeType;
import eye.vodel.term.PageSummaryVodel;

import java.util.concurrent.Future;

/**
 * An editor page whose formulas are evaluated by the server; it has a tear
 * sheet and the "cuz" panel choosing which formulas show in the results.
 */
public abstract class DataEditorPage<GSummary extends PageSummaryVodel> extends EditorPage<GSummary> {

	/** key of the user's tear sheet id in the user preferences */
	public static final String TEAR_SHEET = "tearSheet";

	public CuzVodel cuz;

	public RefVodel tearSheet;

	/**
	 * asks the server to evaluate the page for the first time
	 */
	public void doFirstUpdate(Future realWorker) {
		HasAccountDataService.get().update(realWorker);
	}

	public String getBlankLabel() {
		return "New " + getRecordType().label();
	}

	protected void createTearSheet() {
		tearSheet = add(new RefVodel("tearSheet", EyeType.macro));
		tearSheet.setDefaultContent("Set tear sheet");
		tearSheet.setLabel("Tear Sheet");
	}

	@Override
	protected void createVodel() {
		super.createVodel();
		cuz = add(new CuzVodel());
		// Must follow super.createVodel, as it reads strategy.
		cuz.loadFromRoot(strategy);
	}

	/** a page without a tear sheet of its own shows the user's (the result popups need one) */
	@Override
	public void onLoadRecord() {
		super.onLoadRecord();
		loadTearSheet();
	}

	@Override
	protected void onNewRecord() {
		super.onNewRecord();
		// New records get the user's tear sheet too.
		loadTearSheet();
	}

	/** starts the tear sheet with the user's preferred one */
	protected void loadTearSheet() {
		// Only an empty tear sheet is filled, so a page's own is kept; pages without one, or
		// without an auth service, are skipped.
		if (tearSheet != null && tearSheet.isEmpty() && EqClientAuthService.get() != null) {
			EyeRef ref = EqClientAuthService.get().getUserTearSheet();
			if (ref != null) {
				tearSheet.setValue(ref, false);
			}
		}
	}
}
