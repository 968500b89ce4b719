package eye.util.swing;

import eye.util.logging.Log;

import java.awt.Desktop;
import java.net.URI;

public class LaunchUtil {

	/** Opens the address in the user's browser; false if that cannot be done here */
	public static boolean browse(URI url) {
		try {
			if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				return false;
			}
			Desktop.getDesktop().browse(url);
			return true;
		} catch (Exception e) {
			Log.warning("Could not browse to " + url, e);
			return false;
		}
	}
}
