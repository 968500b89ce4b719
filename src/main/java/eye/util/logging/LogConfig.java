package eye.util.logging;

import eye.EyeConstants;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets up the "eye" logger that all {@link Log} categories write through. Category levels can be set in
 * a logging.properties file in the user's eq directory, one "category=LEVEL" a line (e.g. server=FINE).
 */
public class LogConfig {
	/** the root logger of the application, null until set up */
	protected static Logger eye_;
	public static boolean PRINT_LOG_TO_CONSOLE = true;
	public static String loggingFileName;
	public static final String LEVELS_FILE = "logging.properties";

	/** Creates the "eye" logger with its own handlers (a console one if asked for), and returns it */
	protected static Logger commonSetup(Formatter formatter) {
		Logger logger = Log.getLogger(null);
		logger.setUseParentHandlers(false);
		for (Handler handler : logger.getHandlers()) {
			logger.removeHandler(handler);
			handler.close();
		}
		if (PRINT_LOG_TO_CONSOLE) {
			ConsoleHandler console = new ConsoleHandler();
			console.setFormatter(formatter);
			console.setLevel(Level.ALL);
			logger.addHandler(console);
		}
		logger.setLevel(Level.INFO);
		return logger;
	}

	/** Sets the default level and the category levels of the levels file, if there is one */
	public static void configure() {
		Logger root = Log.getLogger(null);
		root.setLevel(Level.INFO);
		File file = new File(EyeConstants.getEqDir(), LEVELS_FILE);
		if (!file.isFile()) {
			return;
		}
		Properties levels = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			levels.load(in);
		} catch (Exception e) {
			Log.warning("Could not read " + file, e);
			return;
		}
		for (String cat : levels.stringPropertyNames()) {
			try {
				Level level = Level.parse(levels.getProperty(cat).trim());
				if (cat.equals(Log.ROOT)) {
					root.setLevel(level);
				} else {
					Log.setLevel(cat, level);
				}
			} catch (IllegalArgumentException e) {
				Log.warning(file + " has a bad level for " + cat + ": " + levels.getProperty(cat));
			}
		}
	}

	/** Logging to rotating files in the given directory (for tests and batch runs) */
	public static void standardSetup(String dir) {
		try {
			Log.loggingDir = FileUtil.ensureDir(dir);
			eye_ = commonSetup(new StandardFormatter());
			String path = Log.loggingDir.getAbsolutePath() + "/eye";
			FileHandler fileHandler = new FileHandler(path + ".%g.log", 1000000, 10);
			fileHandler.setFormatter(new StandardFormatter());
			fileHandler.setLevel(Level.ALL);
			eye_.addHandler(fileHandler);
			loggingFileName = path + ".0.log";
			configure();
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}
}
