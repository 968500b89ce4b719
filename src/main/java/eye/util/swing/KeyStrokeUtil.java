package eye.util.swing;

import eye.util.FileUtil;

import java.awt.event.InputEvent;

public class KeyStrokeUtil {

	/** Whether the menu shortcut key is down: Command on a Mac, Control elsewhere */
	public static boolean isControlDown(InputEvent e) {
		return FileUtil.isMac() ? e.isMetaDown() : e.isControlDown();
	}
}
