/*
 * Stands in for the real rendering service where no UI exists. Page renders and reports are
 * written to the config log under "render". Rendering-thread tasks run at once on the caller's
 * thread. Event-thread tasks are only logged and never run. Page updates call the DataService
 * update directly.
 */
package eye.vodel.service;

import eye.swing.Sizes;
import eye.util.logging.Log;
import eye.vodel.page.Env;

/**
 * A rendering service that does not require a real UI to run.
 * 
 */
public class MockRenderingService extends RenderingService {
	public static boolean USE_SYSTEM_OUT = true;

	public static void reportMessage(CharSequence msg) {
		Log.config(msg + "", "render");
	}

	@Override
	public void doKillPage() {
		// Killing a page expects the environment to be dying already; this is only checked when
		// assertions are enabled.
		assert Env.get().dying;
	}

	@Override
	public void doMothballPage() {
	}

	@Override
	public void doRestorePage() {
	}

	@Override
	public boolean isCritical() {
		return false;
	}

	@Override
	public void renderPage() {
		USE_SYSTEM_OUT = true;
		Log.config("Mock Page Render:" + Env.getPage().toPrettyString(), "render");
	}

	@Override
	public void report(CharSequence message) {
		reportMessage(message);
	}

	@Override
	public void runOnRenderingThread(Runnable r, boolean eager) {
		r.run();
	}

	@Override
	public void updatePage(boolean force) {
		DataService.get().update();
	}

	@Override
	protected void doRunOnEventThread(Runnable r, boolean eager, int mills, boolean runOnDeadPage) {
		Log.config("Mocked run on event thread" + r, "render");
	}

	@Override
	protected void init() {
		// Fixes the user scale at 1, so size calculations behave as if unscaled.
		Sizes.setUserScale(1);
	}

}
