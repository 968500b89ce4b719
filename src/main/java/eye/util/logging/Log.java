package eye.util.logging;

import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.UserException;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static facade over java.util.logging. Categories ("control.flow", "server"...) are loggers below the
 * "eye" logger, so their levels can be set separately; a message with several categories is logged once
 * if any of them is loggable. Without a category, the "eye" logger itself is used.
 */
public class Log {

	/** Marker passed as the detail of a message: appends where the message was logged from. */
	public static final class CallFromWhere {
		private CallFromWhere() {
		}
	}

	public static final CallFromWhere callFromWhere = new CallFromWhere();

	public static final String ROOT = "eye";

	/** Where logs and saved files go; set by the logging configuration. */
	public static File loggingDir;

	private static final Set<String> reportedSevere = new HashSet<String>();
	private static final Map<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();

	public static void assertSevere(String message) {
		severe(message);
		assert false : message;
	}

	public static void clear() {
		synchronized (reportedSevere) {
			reportedSevere.clear();
		}
	}

	public static void config(Callable<String> message, String... cats) {
		log(Level.CONFIG, message, cats);
	}

	public static void config(Object message, String... cats) {
		log(Level.CONFIG, message, null, cats);
	}

	public static void config(String message, CallFromWhere where, String... cats) {
		log(Level.CONFIG, message + where(), null, cats);
	}

	public static void config(String message, Throwable thrown, String... cats) {
		log(Level.CONFIG, message, thrown, cats);
	}

	/** Logs a fatal error and flushes the handlers, so it is written before the program stops */
	public static void fatal(Throwable thrown) {
		getLogger(null).log(Level.SEVERE, "FATAL:" + ExceptionUtil.getMessage(thrown), thrown);
		for (Handler handler : getLogger(null).getHandlers()) {
			handler.flush();
		}
	}

	/** Severe in production, an assertion error when assertions are on */
	public static void fatalInAssert(String message) {
		severe(message);
		assert false : message;
	}

	public static void fatalInAssert(Throwable thrown) {
		severe(thrown);
		assert false : ExceptionUtil.toStringWithStackTrace(thrown);
	}

	public static void fine(Callable<String> message, String... cats) {
		log(Level.FINE, message, cats);
	}

	public static void fine(Object message, String... cats) {
		log(Level.FINE, message, null, cats);
	}

	public static void fine(String message, CallFromWhere where, String... cats) {
		log(Level.FINE, message + where(), null, cats);
	}

	public static void fine(String message, Throwable thrown, String... cats) {
		log(Level.FINE, message, thrown, cats);
	}

	/** Logs severe the first time a key is seen, later only as config */
	public static void firstSevere(String key, String message) {
		boolean first;
		synchronized (reportedSevere) {
			first = reportedSevere.add(key);
		}
		if (first) {
			severe(message);
		} else {
			config(message, "logging");
		}
	}

	/** The logger of the category (the "eye" logger for none); kept here, as java.util.logging may drop unused loggers with their levels */
	public static Logger getLogger(String cat) {
		String name = cat == null || cat.length() == 0 ? ROOT : ROOT + "." + cat;
		return loggers.computeIfAbsent(name, Logger::getLogger);
	}

	public static void info(Callable<String> message, String... cats) {
		log(Level.INFO, message, cats);
	}

	public static void info(Object message, String... cats) {
		log(Level.INFO, message, null, cats);
	}

	public static void info(String message, CallFromWhere where, String... cats) {
		log(Level.INFO, message + where(), null, cats);
	}

	public static void info(String message, Throwable thrown, String... cats) {
		log(Level.INFO, message, thrown, cats);
	}

	public static boolean isConfig(String cat) {
		return isLoggable(Level.CONFIG, cat);
	}

	public static boolean isFine(String cat) {
		return isLoggable(Level.FINE, cat);
	}

	public static boolean isLoggable(Level level, String... cats) {
		return findLogger(level, cats) != null;
	}

	/** Logs a warning; when testing with assertions on, fails */
	public static void maybeAssert(String message) {
		warning(message);
		assert !eye.EyeInfo.TESTING : message;
	}

	/** Reports a throwable nobody else handled: expected user exceptions as info, others severe */
	public static void report(Throwable thrown) {
		if (thrown instanceof UserException) {
			if (((UserException) thrown).isExpected()) {
				info(thrown.getMessage());
			} else {
				warning(thrown.getMessage(), thrown);
			}
		} else {
			severe(thrown);
		}
	}

	/**
	 * Saves the content as loggingDir/cat/name (under the temp directory when there is no logging directory),
	 * and returns the path of the file.
	 */
	public static String save(String name, String content, String cat) {
		File dir = loggingDir != null ? loggingDir : new File(System.getProperty("java.io.tmpdir"));
		String path = new File(new File(dir, cat), name).getAbsolutePath();
		FileUtil.saveFile(path, content);
		config("Saved " + path, cat);
		return path;
	}

	/** Sets the level of the category named after the class */
	public static void setLevel(Class<?> target, Level level) {
		setLevel(target.getSimpleName(), level);
	}

	public static void setLevel(String cat, Level level) {
		getLogger(cat).setLevel(level);
	}

	public static void severe(Callable<String> message, String... cats) {
		log(Level.SEVERE, message, cats);
	}

	public static void severe(Object message, String... cats) {
		log(Level.SEVERE, message, null, cats);
	}

	public static void severe(String message, CallFromWhere where, String... cats) {
		log(Level.SEVERE, message + where(), null, cats);
	}

	public static void severe(String message, Throwable thrown, String... cats) {
		log(Level.SEVERE, message, thrown, cats);
	}

	public static void warning(Callable<String> message, String... cats) {
		log(Level.WARNING, message, cats);
	}

	public static void warning(Object message, String... cats) {
		log(Level.WARNING, message, null, cats);
	}

	public static void warning(String message, CallFromWhere where, String... cats) {
		log(Level.WARNING, message + where(), null, cats);
	}

	public static void warning(String message, Throwable thrown, String... cats) {
		log(Level.WARNING, message, thrown, cats);
	}

	private static Logger findLogger(Level level, String... cats) {
		if (cats == null || cats.length == 0) {
			Logger logger = getLogger(null);
			return logger.isLoggable(level) ? logger : null;
		}
		for (String cat : cats) {
			Logger logger = getLogger(cat);
			if (logger.isLoggable(level)) {
				return logger;
			}
		}
		return null;
	}

	private static void log(Level level, Callable<String> message, String... cats) {
		Logger logger = findLogger(level, cats);
		if (logger == null) {
			return;
		}
		String text;
		try {
			text = message.call();
		} catch (Throwable t) {
			logger.log(Level.WARNING, "Could not compute log message", t);
			return;
		}
		logger.log(level, text);
	}

	private static void log(Level level, Object message, Throwable thrown, String... cats) {
		Logger logger = findLogger(level, cats);
		if (logger == null) {
			return;
		}
		if (message instanceof Throwable && thrown == null) {
			thrown = (Throwable) message;
			logger.log(level, ExceptionUtil.getMessage(thrown), thrown);
		} else if (thrown != null) {
			logger.log(level, String.valueOf(message), thrown);
		} else {
			logger.log(level, String.valueOf(message));
		}
	}

	/** The first stack frame outside of this class */
	private static String where() {
		for (StackTraceElement elem : new Throwable().getStackTrace()) {
			if (!elem.getClassName().equals(Log.class.getName())) {
				return " (from " + elem + ")";
			}
		}
		return "";
	}
}
