/*
 * Holds the UI scale factor and the sizes derived from it. init reads the user's saved scale from
 * the Java preferences and uses it if it is positive, or else a scale computed from the screen
 * resolution; it then recomputes the public page and message sizes. setupForServer pins the scale
 * to 1. setUserScale stores or removes the user's choice; if the scale changed and a live page
 * exists, it reinitializes styles and rendering and reloads that page. The scaling helpers and
 * HTML headers read the current scale, so they give their final values only after init or
 * setupForServer.
 */
package eye.swing;

import eye.util.logging.Log;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.util.prefs.Preferences;

/**
 * Scaling of the UI: the screen's resolution times the user's font choice.
 */
public class Sizes {

	private static final String USER_SCALE = "userScale";

	public static float scale = 1;
	/** set for tests and batch jobs: the scale stays 1 and the user's choice is left alone */
	private static boolean serverMode;

	public static int PAGE_WIDTH = 1280;
	public static int PAGE_HEIGHT = 800;
	public static int MESSAGE_WIDTH = 300;
	public static int MESSAGE_WIDTH_MIN = 150;
	public static int TERM_HEIGHT = 28;

	public static void init() {
		float user = 0;
		try {
			// If reading the preference fails, the error is logged and the value stays 0, which
			// falls back to the screen's scale.
			user = prefs().getFloat(USER_SCALE, 0f);
		} catch (Throwable e) {
			Log.warning(e);
		}
		scale = user > 0 ? user : getDefaultScale();
		computeSizes();
		Log.config("UI scale is " + scale, "render");
	}

	public static void setupForServer() {
		serverMode = true;
		scale = 1;
		computeSizes();
	}

	/** 0 goes back to the scale of the screen */
	public static void setUserScale(float userScale) {
		// In server mode the stored preference and the scale are both left unchanged.
		if (serverMode) {
			return;
		}
		try {
			if (userScale <= 0) {
				prefs().remove(USER_SCALE);
			} else {
				prefs().putFloat(USER_SCALE, userScale);
			}
		} catch (Throwable e) {
			Log.warning(e);
		}
		float old = scale;
		scale = userScale > 0 ? userScale : getDefaultScale();
		computeSizes();
		// Styles are rebuilt and the page reloaded only when the scale really changed. For
		// example, resetting to 0 on a 96 dpi screen while the scale is already 1 only removes the
		// preference.
		if (old != scale && S.root != null && !S.root.isDead()) {
			try {
				Styles.init();
				SwingRenderingService.get().setScale();
			} catch (Exception e) {
				Log.warning(e);
			}
			S.root.reload(false);
		}
	}

	public static float getScale() {
		return scale;
	}

	public static int scale(int size) {
		// Rounds to the nearest pixel: at scale 1.25, 12 becomes 15 and 28 becomes 35.
		return Math.round(size * scale);
	}

	public static float scale(float size) {
		return size * scale;
	}

	public static int getFrameWidth(double fraction) {
		return (int) (getFrameSize().width * fraction);
	}

	/** fraction of the frame width, or the scaled default when there is no frame yet */
	public static int getFrameWidth(double fraction, int defaultWidth) {
		// A frame of width 0 has not been laid out yet, so its fraction would be 0.
		if (S.frame == null || S.frame.getWidth() == 0) {
			return scale(defaultWidth);
		}
		return getFrameWidth(fraction);
	}

	public static int getFrameHeight(double fraction) {
		return (int) (getFrameSize().height * fraction);
	}

	public static Dimension getFrameDim(double fraction) {
		return new Dimension(getFrameWidth(fraction), getFrameHeight(fraction));
	}

	public static String getScaledHTMLHeader() {
		return "<HTML><body style='font-size:" + scale(12) + "pt'>";
	}

	public static String getHTMLHeader(int width) {
		return "<HTML><body style='width:" + width + "px; font-size:" + scale(12) + "pt'>";
	}

	public static String getTableHTMLHeader(int width) {
		return "<HTML><head><style>td{font-size:" + scale(11) + "pt; padding:" + scale(2) + "px}</style></head><body style='width:"
				+ width + "px; font-size:" + scale(12) + "pt'>";
	}

	/** gives a plain html text the scaled font size */
	public static String addSizesToHtml(String html) {
		// The text is rewritten only when the scale is not 1, it starts with <html> in any case,
		// and no <body> follows at once. For example, "<HTML>Hi" at scale 1.5 becomes a body with
		// font-size 18pt followed by "Hi".
		if (html == null || scale == 1 || !html.regionMatches(true, 0, "<html>", 0, 6)) {
			return html;
		}
		String rest = html.substring(6);
		if (rest.regionMatches(true, 0, "<body", 0, 5)) {
			return html;
		}
		return getScaledHTMLHeader() + rest;
	}

	public static String wrapInHtml(int width, CharSequence content) {
		String text = content.toString();
		// The leading <html> is dropped so the content does not nest a second one inside the body.
		if (text.regionMatches(true, 0, "<html>", 0, 6)) {
			text = text.substring(6);
		}
		return getHTMLHeader(scale(width)) + text + "</body></HTML>";
	}

	private static void computeSizes() {
		PAGE_WIDTH = scale(1280);
		PAGE_HEIGHT = scale(800);
		MESSAGE_WIDTH = scale(300);
		MESSAGE_WIDTH_MIN = scale(150);
		TERM_HEIGHT = scale(28);
	}

	private static float getDefaultScale() {
		if (GraphicsEnvironment.isHeadless()) {
			return 1;
		}
		int dpi = Toolkit.getDefaultToolkit().getScreenResolution();
		// Rounds dpi/96 to the nearest quarter and never goes below 1. For example, 144 dpi gives
		// 1.5, 110 dpi gives 4.58/4, rounded to 1.25, and 72 dpi gives 0.75, raised to 1.
		return Math.max(1f, Math.round(dpi / 96f * 4) / 4f);
	}

	private static Dimension getFrameSize() {
		// The frame size is used only once the frame has a width. Headless, the scaled page size
		// stands in for the screen.
		if (S.frame != null && S.frame.getWidth() > 0) {
			return S.frame.getSize();
		}
		if (GraphicsEnvironment.isHeadless()) {
			return new Dimension(PAGE_WIDTH, PAGE_HEIGHT);
		}
		return Toolkit.getDefaultToolkit().getScreenSize();
	}

	private static Preferences prefs() {
		return Preferences.userNodeForPackage(Sizes.class);
	}
}
