package eye.client.service.wizard;

import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.transfer.EyeTable;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.util.ArrayList;
import java.util.List;

/**
 * A smoke test run from the debug menu: its data is loaded when the service
 * starts (so "reload" means removing the service), the test runs in the
 * background and reports what it found.
 */
public abstract class SmokeTestBase extends EyeService {
	/**
	 * Column indexes of the home listing: the saved item's id and its type name.
	 */
	public static final int ID_COL = 3;
	public static final int TYPE_COL = 4;

	protected final List<String> failures = new ArrayList<>();
	protected EyeTable home;

	public SmokeTestBase() {
		setGlobalService(true);
	}

	public static void launch(Class<? extends SmokeTestBase> testClass) {
		SmokeTestBase test = ServiceUtil.requireService(testClass);
		test.runLazy(TASK_UPDATE, test::runSmokeTest);
	}

	@Override
	public boolean isCritical() {
		return false;
	}

	protected void fail(String message) {
		Log.warning(getName() + ": " + message);
		failures.add(message);
	}

	/** the account's home listing: every saved item with its id and type */
	@Override
	protected void init() {
		// Loaded once when the service starts, so every run of the test sees the same listing.
		home = (EyeTable) Env.getConnectionService().get("AccountControl/getHome", null).require("home");
		home.init();
	}

	protected abstract String runTests();

	private void runSmokeTest() {
		// Failures of an earlier run are dropped so each report covers one run.
		failures.clear();
		String summary;
		try {
			summary = runTests();
		} catch (Throwable e) {
			fail(e.toString());
			summary = "stopped early";
		}
		String report = getName() + ": " + summary + (failures.isEmpty() ? ", no failures" : ", failures:\n" + failures);
		Log.info(report);
		ServiceEnv.report(report);
	}
}
