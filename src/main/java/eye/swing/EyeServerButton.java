package eye.swing;

import java.awt.event.ActionEvent;

/**
 * A button whose action talks to the server: doInBackground runs off the event thread, then done gets its
 * result on the event thread.
 */
public abstract class EyeServerButton<T> extends EyeButton {

	public EyeServerButton() {
	}

	public EyeServerButton(String text) {
		super(text);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		setEnabled(false);
		new EyeWorker() {
			T result;

			@Override
			protected void doInBackground() {
				result = EyeServerButton.this.doInBackground();
			}

			@Override
			protected void done() {
				EyeServerButton.this.done(result);
			}

			@Override
			protected void doCleanup() {
				setEnabled(true);
			}
		}.execute();
	}

	protected abstract T doInBackground();

	protected abstract void done(T result);

}
