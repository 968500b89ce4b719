package eye.util.swing;

import eye.util.FileUtil;

import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class SwingUtil {

	/**
	 * Tells the user about a problem before the user interface is up (or when it cannot come up): a plain
	 * dialog, and the message on the error output.
	 */
	public static void emergencyStartupReport(String message) {
		System.err.println(message);
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		Runnable show = () -> JOptionPane.showMessageDialog(null, message, "Equities Lab", JOptionPane.ERROR_MESSAGE);
		if (SwingUtilities.isEventDispatchThread()) {
			show.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(show);
			} catch (Exception e) {
				System.err.println("Could not show the message: " + e);
			}
		}
	}

	/** A plain left click (a control click on a Mac means a right click) */
	public static boolean isLeftMouseButton(MouseEvent e) {
		return SwingUtilities.isLeftMouseButton(e) && !isMacContextClick(e);
	}

	/** A right click, or a control click on a Mac */
	public static boolean isRightMouseButton(MouseEvent e) {
		return SwingUtilities.isRightMouseButton(e) || isMacContextClick(e);
	}

	/** The component in a borderless scroll pane that scrolls at a readable speed */
	public static JScrollPane wrapWithScrollPane(JComponent component) {
		JScrollPane scroller = new JScrollPane(component);
		scroller.setBorder(BorderFactory.createEmptyBorder());
		scroller.getVerticalScrollBar().setUnitIncrement(16);
		scroller.getHorizontalScrollBar().setUnitIncrement(16);
		return scroller;
	}

	private static boolean isMacContextClick(MouseEvent e) {
		return FileUtil.isMac() && SwingUtilities.isLeftMouseButton(e) && e.isControlDown();
	}
}
