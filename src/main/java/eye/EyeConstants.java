package eye;

import eye.util.FileUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/** Constants of the application: its version, the user's data directories and the message texts. */
public class EyeConstants {
	/** version of this client; the server names the current one as "play-version" */
	public static final String VERSION = "1.0";

	/** key of the backtest table in the server's backtest list response */
	public static final String BACKTEST_TABLE_NAME = "backtests";
	/** the treemap size choice that gives every tile the same size */
	public static final String CUSTOM_SIZE_EQUALS = "equal";
	/** the choice of a drop down that is not used */
	public static final String UNUSED = "unused";

	public static DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");
	/** date part of generated file names */
	public static DateFormat fileDateExt = new SimpleDateFormat("yyyy-MM-dd_HH-mm");
	/** the earliest date there is data for */
	public static Date firstDate = new GregorianCalendar(1990, 0, 1).getTime();

	private static final String EQ_DIR_NAME = ".equitieslab";
	private static final String PUBLIC_DIR_NAME = "EquitiesLab";

	private static final Map<String, String> messages = new HashMap<String, String>();

	static {
		init();
	}

	/** The user's private data directory (cache, logs, autosave...), without a trailing slash */
	public static String getEqDir() {
		return System.getProperty("user.home") + File.separator + EQ_DIR_NAME;
	}

	/** Where the help browser's style sheet is written */
	public static File getHelpCssFile() {
		return new File(FileUtil.ensureDir(getEqDir()), "help.css");
	}

	/** The logging directory, with a trailing slash */
	public static String getLoggingDir() {
		return getEqDir() + File.separator + "logs" + File.separator;
	}

	/** The message for the key with the arguments filled in; arguments that are message keys are replaced by their text */
	public static String getMsg(String key, Object... args) {
		String pattern = messages.get(key);
		if (pattern == null) {
			pattern = key;
		}
		Object[] filled = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			filled[i] = arg instanceof String && messages.containsKey(arg) ? messages.get(arg) : arg;
		}
		return MessageFormat.format(pattern, filled);
	}

	/** The directory for files the user opens directly (screenshots), without a trailing slash */
	public static String getPublicEqDir() {
		File documents = new File(System.getProperty("user.home"), "Documents");
		File base = documents.isDirectory() ? documents : new File(System.getProperty("user.home"));
		return new File(base, PUBLIC_DIR_NAME).getAbsolutePath();
	}

	/** Loads the message texts */
	public static synchronized void init() {
		if (!messages.isEmpty()) {
			return;
		}
		messages.put("FORMAT_FILESIZE_SIZE_UNIT", "{0} {1}");
		messages.put("FORMAT_BYTE", "bytes");
		messages.put("FORMAT_KILOBYTE", "KB");
		messages.put("FORMAT_MEGABYTE", "MB");
		messages.put("FORMAT_GIGABYTE", "GB");
		messages.put("FORMAT_TERABYTE", "TB");
		messages.put("FORMAT_PETABYTE", "PB");
	}
}
