package eye.swing;

import eye.service.ServiceEnv;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Runs itself later on the event thread, once it is constructed. By default it is dropped if the page has
 * changed in the meantime.
 */
public abstract class LazyAction implements Runnable {

	public LazyAction() {
		this(0, false);
	}

	public LazyAction(boolean runOnDeadPage) {
		this(0, runOnDeadPage);
	}

	public LazyAction(int delayMillis) {
		this(delayMillis, false);
	}

	private LazyAction(int delayMillis, final boolean runOnDeadPage) {
		final int pageHash = Env.getPageHash();
		final Runnable task = () -> {
			if (!runOnDeadPage && pageHash != Env.getPageHash()) {
				Log.config("Dropped " + LazyAction.this + " as the page changed", "control.flow");
				return;
			}
			try {
				run();
			} catch (Throwable e) {
				ServiceEnv.report(e);
			}
		};
		if (delayMillis > 0) {
			Timer timer = new Timer(delayMillis, e -> task.run());
			timer.setRepeats(false);
			timer.start();
		} else {
			SwingUtilities.invokeLater(task);
		}
	}

}
