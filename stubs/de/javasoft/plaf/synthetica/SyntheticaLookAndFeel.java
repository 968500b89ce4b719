// Stand-in for the Synthetica look and feel base class: a plain look built on Swing's Metal; it accepts no Synthetica licence and logs that once.
package de.javasoft.plaf.synthetica;

import java.awt.Font;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Unlike Synthetica, which builds on Swing's Synth, this extends Metal, so no Synthetica skin is
 * drawn.
 */
public abstract class SyntheticaLookAndFeel extends MetalLookAndFeel {

	private static final Logger LOG = Logger.getLogger(SyntheticaLookAndFeel.class.getName());

	private static Font font;
	private static boolean windowsDecorated = true;
	private static boolean licenceReported;

	/** the font of every component; applied at once if a Synthetica look is in use */
	public static void setFont(Font f) {
		font = f;
		if (f != null && UIManager.getLookAndFeel() instanceof SyntheticaLookAndFeel) {
			for (Object key : UIManager.getLookAndFeelDefaults().keySet().toArray()) {
				if (isFontKey(key))
					UIManager.put(key, new FontUIResource(f));
			}
		}
	}

	public static Font getFont() {
		return font;
	}

	/** whether frames and dialogs get title bars and borders drawn by the look (true) or by the system (false) */
	public static void setWindowsDecorated(boolean decorated) {
		windowsDecorated = decorated;
	}

	public static boolean isWindowsDecorated() {
		return windowsDecorated;
	}

	/** installs the look and feel of the given class */
	public static void setLookAndFeel(String className, boolean antiAlias, boolean useScreenMenuOnMac)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException,
			UnsupportedLookAndFeelException {
		if (antiAlias) {
			System.setProperty("awt.useSystemAAFontSettings", "on");
			System.setProperty("swing.aatext", "true");
		}
		if (useScreenMenuOnMac)
			System.setProperty("apple.laf.useScreenMenuBar", "true");
		UIManager.setLookAndFeel(className);
		JFrame.setDefaultLookAndFeelDecorated(windowsDecorated);
		JDialog.setDefaultLookAndFeelDecorated(windowsDecorated);
	}

	private static boolean isFontKey(Object key) {
		return key instanceof String && ((String) key).toLowerCase().endsWith("font");
	}

	@Override
	public String getName() {
		return "Synthetica";
	}

	@Override
	public String getID() {
		return "Synthetica";
	}

	@Override
	public String getDescription() {
		return "Synthetica stand-in built on Metal";
	}

	@Override
	public boolean getSupportsWindowDecorations() {
		return true;
	}

	@Override
	public void initialize() {
		super.initialize();
		reportLicence();
	}

	@Override
	public UIDefaults getDefaults() {
		UIDefaults defaults = super.getDefaults();
		if (font != null) {
			for (Object key : defaults.keySet().toArray()) {
				if (isFontKey(key))
					defaults.put(key, new FontUIResource(font));
			}
		}
		return defaults;
	}

	private static synchronized void reportLicence() {
		if (licenceReported)
			return;
		licenceReported = true;
		LOG.warning("Synthetica licence entries are not verified (key "
				+ (UIManager.get("Synthetica.license.key") != null ? "given" : "absent")
				+ "): this build runs a Metal-based stand-in for Synthetica, which accepts no licence");
	}
}
