package eye.swing;

import eye.swing.common.TextBoxView;
import eye.util.DataEntryException;
import eye.util.logging.Log;
import eye.util.swing.EyeBalloonTip;
import eye.vodel.Vodel;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.Timer;

/**
 * Static state of the swing client: the current page view, its frame and docker, and the inline editor
 * that currently edits a display.
 */
public class S {

	/** An editor that takes over a display while the user edits it. */
	public interface EyeInput {
		JComponent getDisplay();

		void checkLeftClick(MouseEvent e);

		void requestFocus();
	}

	/** Triggers a page update a little while after something changed on the server. */
	public static class UpdateTimer extends Timer {
		public static final int DEFAULT_DELAY = 3000;
		private long due;

		public UpdateTimer() {
			super(DEFAULT_DELAY, null);
			setRepeats(false);
			addActionListener(e -> update());
		}

		/** make sure an update happens within the given time */
		public void check(int millis) {
			if (!isRunning() || due > System.currentTimeMillis() + millis) {
				restart(millis);
			}
		}

		@Override
		public void restart() {
			restart(DEFAULT_DELAY);
		}

		public void restart(int millis) {
			stop();
			setInitialDelay(Math.max(1, millis));
			due = System.currentTimeMillis() + millis;
			start();
		}

		private void update() {
			if (root == null || root.isDead() || root.isPreparingUpdate()) {
				return;
			}
			Log.config("Update timer fired", "server.update");
			root.updatePage(false);
		}
	}

	public static PageView root;
	public static JFrame frame;
	public static Docker docker;
	public static EyeBalloonTip tip;
	public static boolean killing;
	public static final UpdateTimer updateTimer = new UpdateTimer();

	private static AbstractViewEditor editor;
	private static AbstractViewEditor lastEditor;
	private static JComponent lastDisplay;
	private static Vodel lastVodel;
	private static boolean finishing;
	private static boolean allowFocus = true;
	private static ViewEditor stringEditor;

	/** ends the current edit (keeping what was typed) without starting a new one */
	public static void cleanupEditor() {
		if (editor != null) {
			AbstractViewEditor old = editor;
			editor = null;
			old.endEdit();
		}
	}

	public static void closeTip() {
		if (tip != null) {
			tip.hide();
			tip = null;
		}
	}

	public static Window getActiveWindow() {
		Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		return w != null && w.isShowing() ? w : frame; // a closed dialog may stay the active window a while
	}

	public static AlertPanel getAlertPanel() {
		return docker == null ? null : docker.alertPanel;
	}

	public static AbstractViewEditor getEditor() {
		return editor;
	}

	public static JComponent getLastDisplay() {
		return editor == null ? null : lastDisplay;
	}

	/** the editor used last; it stays the last one while the user works in the tools */
	public static AbstractViewEditor getLastFocused() {
		return lastEditor;
	}

	public static Vodel getLastVodel() {
		return lastVodel;
	}

	/** a plain text editor, shared by the page */
	public static ViewEditor getStringEditor() {
		if (stringEditor == null) {
			stringEditor = new TextBoxView.TextEditor();
		}
		return stringEditor;
	}

	public static void hideDialogs() {
		closeTip();
		AlertPanel.hideMessage();
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isVisible() && (frame == null || w.getOwner() == frame)) {
				w.setVisible(false);
				w.dispose();
			}
		}
	}

	public static boolean isAllowFocus() {
		return allowFocus;
	}

	public static boolean isFinishing() {
		return finishing;
	}

	public static void refresh() {
		if (root != null) {
			root.revalidate();
			root.repaint();
		}
		if (frame != null) {
			frame.getRootPane().revalidate();
			frame.repaint();
		}
	}

	public static void resetGlobalConstants() {
		resetPageConstants();
		updateTimer.stop();
		root = null;
		docker = null;
		killing = false;
	}

	public static void resetPageConstants() {
		closeTip();
		editor = null;
		lastEditor = null;
		lastDisplay = null;
		lastVodel = null;
		stringEditor = null;
		finishing = false;
		allowFocus = true;
		root = null;
		docker = null;
	}

	public static void setAllowFocus(boolean allow) {
		allowFocus = allow;
	}

	public static boolean setEditor(JComponent display) {
		return setEditor(display, false);
	}

	/**
	 * Finish the current edit and start editing the given display (null: just finish). Returns false when the
	 * current edit could not be finished (its input is invalid) unless forced.
	 */
	public static boolean setEditor(JComponent display, boolean force) {
		if (finishing) {
			return false;
		}
		if (editor != null) {
			if (display != null && editor.getDisplay() == display) {
				return true;
			}
			finishing = true;
			try {
				boolean finished;
				try {
					finished = editor.callFinish();
				} catch (DataEntryException e) {
					editor.reportKey(e.getMessage());
					finished = false;
				}
				if (!finished && !force) {
					return false;
				}
				AbstractViewEditor old = editor;
				editor = null;
				old.endEdit();
			} finally {
				finishing = false;
			}
		}
		if (display == null) {
			return true;
		}
		if (!(display instanceof VodelDisplay)) {
			Log.warning(display + " cannot be edited");
			return false;
		}
		AbstractViewEditor next = ((VodelDisplay) display).getEditor();
		if (next == null) {
			return false;
		}
		editor = next;
		lastEditor = next;
		lastDisplay = display;
		lastVodel = ((VodelDisplay) display).getVodel();
		Log.config(() -> "Editing " + lastVodel + " with " + next, "focus");
		next.beginEdit(display);
		return true;
	}

	/** true when c is the current editor or inside it */
	static boolean isInEditor(Component c) {
		return editor != null && c != null && (c == editor || editor.isAncestorOf(c));
	}

}
