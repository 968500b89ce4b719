package eye;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Facts about this build and run. */
public class EyeInfo {
	/** set by tests: errors are thrown rather than reported */
	public static boolean TESTING = false;
	/** treat every reported exception (other than user messages) as a failure */
	public static boolean ALL_REPORTED_EXCEPTIONS_SEVERE = false;

	private static String timeClock;

	/** When this build was made: the time of the jar (or class directory) the program runs from */
	public static synchronized String getTimeClock() {
		if (timeClock == null) {
			long time = 0;
			try {
				URL location = EyeInfo.class.getProtectionDomain().getCodeSource().getLocation();
				time = new File(location.toURI()).lastModified();
			} catch (Exception e) {
				// unknown location: no build time
			}
			timeClock = time == 0 ? "unknown" : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
		}
		return timeClock;
	}

	/** True when running inside the server ("tow") rather than as the desktop client; set with -Deye.towServer=true */
	public static boolean isTowServer() {
		return Boolean.getBoolean("eye.towServer");
	}
}
