/*
 * Runs a subclass's background work and completion step through a SwingWorker, or directly on the
 * calling thread when async mode is off or useEventThread is set. execute records the current page
 * hash and registers the worker in S.root.workers. Both the background phase and the SwingWorker's
 * done compare that hash, so work for a page that has since changed is dropped. Failures in
 * background work are stored and handed to handleThrowable in place of the subclass's done.
 */
package eye.swing;

import eye.service.EyeService;
import eye.transfer.HttpRequestRegistry;
import eye.util.charactoristic.Cancelable;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import javax.swing.SwingWorker;

/**
 * Asynch cancelable worker that is safe shutting down.
 */
public abstract class EyeWorker implements Cancelable {

	public boolean disable = false;
	public boolean useEventThread;
	public Throwable throwable;
	public boolean canceled;
	// in case we don't even need a worker
	public boolean registerAsWorker = true;

	public SwingWorker realWorker;
	private Thread workerThread;

	@Override
	public void cancel() {
		// Repeat calls and disabled workers return early, so a second cancel has no further
		// effect.
		if (canceled || disable) {
			return;
		}

		canceled = true;
		if (workerThread != null) {
			// workerThread is only set once background work has started, so a worker still
			// sleeping or queued just has its SwingWorker canceled.
			HttpRequestRegistry.interupt(workerThread);
		}
		realWorker.cancel(true);
	}

	public void execute() {
		execute(0);
	}

	public void execute(final int wait) {
		if (disable) {
			return;
		} else if (canceled) {
			Log.warning("How did we get to canceled?");
			return;
		}

		if (registerAsWorker && (S.root == null || S.root.isDead())) {
			Log.warning("Can't register as a worker on a nonlive page:" + this);
			return;
		}

		// Captured here so later phases can tell whether the page changed while the work was
		// queued or running.
		final int currentPageHash = Env.getPageHash();

		realWorker = new SwingWorker() {

			@Override
			protected final Object doInBackground() throws Exception {
				if (wait > 0) {
					Thread.sleep(wait);
				}

				try {
					if (currentPageHash != Env.getPageHash()) {
						EyeWorker.this.cancel();
						Log.config("Exiting worker due to different page hash", "control.flow");
						return null;

					} else if (canceled) {
						return null;
					}

					workerThread = Thread.currentThread();
					EyeWorker.this.doInBackground();
				} catch (Throwable t) {
					// A failure after cancellation is not stored, so done takes the cleanup branch
					// instead of reporting it.
					if (!canceled) {
						throwable = t;
						canceled = true;
					}
				}

				return null;
			}

			@Override
			protected final void done() {
				// On a changed page the worker is neither unregistered nor cleaned up.
				if (currentPageHash != Env.getPageHash()) {
					Log.config("Exiting worker not on current page", "control.flow");
					canceled = true;
					return;
				}

				if (S.root != null && S.root.workers != null) {

					if (registerAsWorker) {
						S.root.workers.remove(EyeWorker.this);
					}
				}

				if (throwable != null) {
					handleThrowable(throwable);

				} else if (isCanceled()) {
					doCleanup();

				} else {
					try {
						EyeWorker.this.done();
						doCleanup();

					} catch (Throwable t) {
						handleThrowable(t);
					}
				}
			}
		};

		if (registerAsWorker) {
			S.root.workers.add(EyeWorker.this);
		}

		final boolean useAsynchWorker = EyeService.USE_ASYNC;
		// The synchronous path calls the abstract methods directly, skipping the page-hash checks
		// and failure capture above.
		if (!useAsynchWorker || useEventThread) {
			// run on calling thread
			doInBackground();
			done();
			doCleanup();

		} else {
			realWorker.execute();
		}
	}

	public boolean isCanceled() {
		return canceled || realWorker.isCancelled();
	}

	public boolean isInProgress() {
		return !disable && !canceled && realWorker != null && !realWorker.isCancelled() && !realWorker.isDone();
	}

	protected void doCleanup() {
	}

	protected abstract void doInBackground();

	protected abstract void done();

	protected void handleThrowable(Throwable e) {
		doCleanup();
		Env.getRenderingService().report(e);
		throwable = e;
	}

}
