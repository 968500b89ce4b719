package eye.swing;

/**
 * Worker for a server call while the page shows the wait cursor (see PageView.doWaitingForServer).
 */
public abstract class ServerWorker extends EyeWorker {

	@Override
	protected void done() {
	}

	@Override
	protected void doCleanup() {
		if (S.root != null) {
			S.root.waiting = false;
			S.root.setCursor(null);
		}
	}

}
