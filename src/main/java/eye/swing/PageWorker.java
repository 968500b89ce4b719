/*
 * Runs a page-bound task that the constructor starts: the abstract background step runs on a
 * SwingWorker thread, or inline when async is off, and completion runs in the worker's done
 * callback. The page hash captured at start lets both phases drop the task once another page is
 * shown or the page is no longer live. Background exceptions are stored and reported at
 * completion.
 */
package eye.swing;

import eye.service.EyeService;
import eye.util.charactoristic.Cancelable;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import javax.swing.SwingWorker;

public abstract class PageWorker implements Cancelable {

	//Set this to true to run background work directly on the calling thread.
	//This is slower but it does clarify the code stacks in debug
	public boolean USE_EVENT_THREAD_DEBUG = false;
	public Throwable throwable;
	public boolean canceled;
	
	private SwingWorker realWorker;

	public PageWorker() {
		execute();
	}

	public void cancel() {
		canceled = true;
		// Passing true lets SwingWorker interrupt the background thread if it is running.
		realWorker.cancel(true);
	}

	public void doCleanup() {
	}

	public boolean isCanceled() {
		return canceled || realWorker.isCancelled();
	}

	public boolean isInProgress(){
		return !realWorker.isCancelled() && !realWorker.isDone();
	}
	
	protected abstract void doInBackground();

	protected void done() {
	}

	protected void handleThrowable(final Throwable e) {
		throwable = e;
		doCleanup();
		Env.getRenderingService().report(e);
	}

	private void execute() {
		if (canceled) {
			Log.warning("How did we get to canceled?");
			return;
		}

		// Captured when the task starts, so later checks compare against the page active at
		// creation.
		final int currentPageHash = Env.getPageHash();

		realWorker = new SwingWorker() {

			@Override
			protected Object doInBackground() throws Exception {
				try {
					if (isOnDifferentPage(currentPageHash)) {
						PageWorker.this.cancel();
						Log.config(
								"Exiting worker due to different page hash",
								"control.flow");
						return null;
					}

					PageWorker.this.doInBackground();

				} catch (final Throwable t) {
					// Only the first failure is kept; a throwable after cancellation is dropped.
					if (!canceled) {
						throwable = t;
						canceled = true;
					}
				}

				return null;
			}

			@Override
			protected final void done() {

				if (S.root != null && S.root.workers != null) {
					S.root.workers.remove(PageWorker.this);
				}

				if (!isCanceled() && isOnDifferentPage(currentPageHash)) {
					Log.config("Exiting worker not on current page",
							"control.flow");
					canceled = true;
					doCleanup();
					return;
				}

				// Tested before the cancellation check because a caught exception also sets
				// canceled, yet must still be reported.
				if (throwable != null) {
					handleThrowable(throwable);
					doCleanup();
					return;
				}

				if (isCanceled()) {
					doCleanup();
					return;
				}
				
				try {
					PageWorker.this.done();
					doCleanup();
					
				} catch (Throwable t) {
					handleThrowable(t);
				}

			}
		};

		if (S.root != null && S.root.workers != null) {
			S.root.workers.add(PageWorker.this);
		}
		
		// The inline path calls the hooks directly, bypassing the SwingWorker's page check and
		// exception capture.
		if (!EyeService.USE_ASYNC || USE_EVENT_THREAD_DEBUG) {
			doInBackground();
			done();
			doCleanup();
		}
		else{
			realWorker.execute();
		}
	}

	private boolean isOnDifferentPage(final int currentPageHash) {
		return currentPageHash != Env.getPageHash()
				|| !Env.getPage().isLive();
	}

}
