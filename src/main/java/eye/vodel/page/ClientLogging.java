/*
 * Sets up client-side java.util.logging: a rotating log file in the logging directory, plus a
 * handler that sends warning and severe records to the server. setupForClient rebuilds the message
 * cache and chooses console output. It then makes sure the directories exist, unhiding them on
 * Windows if needed. Next it either creates eye_ through commonSetup or strips eye_'s old file
 * handlers, prunes old log files, attaches the file handler and a RemoteHandler, and calls
 * configure. clearClientLogs closes the handler, wipes the directory, resets the shared state and
 * runs setup again. Remote reports are built and sent on a single background thread.
 */
package eye.vodel.page;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import eye.EyeConstants;
import eye.EyeInfo;
import eye.client.connection.ClientConnectionService;
import eye.page.stock.NavService;
import eye.service.ConnectionService;
import eye.service.ServiceUtil;
import eye.transfer.EyeRecord;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.UserException;
import eye.util.UtilException;
import eye.util.logging.Log;
import eye.util.logging.LogConfig;
import eye.util.logging.StandardFormatter;
import eye.util.swing.SwingUtil;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class ClientLogging extends LogConfig {

	/**
	 * Null means the next setup prunes old files and opens a new FileHandler; the
	 * handler-stripping loop sets it back to null.
	 */
	private static FileHandler clientFileHandler;
	/**
	 * One worker thread, so remote reports leave the logging thread and are sent one at a time, in
	 * the order they were submitted.
	 */
	private static Executor remoteLog = Executors.newFixedThreadPool(1);
	/**
	 * Maps message text to itself for throttling. Entries are capped at 150 and expire 60 minutes
	 * after being written. The cache is rebuilt on each setupForClient, so a reset forgets earlier
	 * messages.
	 */
	private static Cache<Object,Object> REMOTE_MESSAGES;


	/**
	 * The handler is closed before the directory is cleared, which releases the open log file.
	 * Nulling loggingDir and eye_ makes setup recreate the directory and the logger from scratch.
	 */
	public static void clearClientLogs() {
		if (clientFileHandler != null) {
			clientFileHandler.close();
		}
		FileUtil.clear(eye.util.logging.Log.loggingDir);
		eye.util.logging.Log.loggingDir = null;
		eye_ = null;
		clientFileHandler = null;
		setupForClient();
		Log.info("#######Reset Logs#########");
	}


	/**
	 * Set up logging for the Client (where there is a GUI)
	 */
	synchronized public static void setupForClient() {		
		REMOTE_MESSAGES = CacheBuilder.newBuilder().maximumSize(150).expireAfterWrite(60, TimeUnit.MINUTES).build();
		
		// Console output is on only when PLAY_URL is set and contains "localhost".
		if (ClientConnectionService.PLAY_URL!=null && ClientConnectionService.PLAY_URL.contains("localhost")) // forcing console output
			PRINT_LOG_TO_CONSOLE=true;
		else
			PRINT_LOG_TO_CONSOLE=false;
		try {
			String name = "equities-lab";
			String dirPath = EyeConstants.getLoggingDir();
			
			File eqDir = FileUtil.ensureDir(EyeConstants.getEqDir());
			if (FileUtil.isWindows() && eqDir.isHidden()) {
				// try to unhide it
				SwingUtil.emergencyStartupReport("Your "+eqDir.getCanonicalPath()+" directory is hidden. "+
							"We will attempt to fix it now...");
				// After unhiding, the handler and the shared state are reset so the first-time
				// branch below runs again.
				FileUtil.ensureNotHidden(eqDir);
				if (clientFileHandler != null) {
					clientFileHandler.close();
					clientFileHandler = null;
				}
				eye.util.logging.Log.loggingDir = null;
				ClientLogging.eye_ = null;
			}
			if (eye_==null) {
				if (eye.util.logging.Log.loggingDir == null) {
					eye.util.logging.Log.loggingDir = new File(dirPath);
					FileUtil.ensureDir(eye.util.logging.Log.loggingDir);
				}
				// The first time, make sure we can write to the logging directory immediately
				eye_ = commonSetup(new StandardFormatter());
				// Writing readme.txt proves the directory is writable; if it fails, the process
				// exits.
				try {
					FileUtil.saveFile(eye.util.logging.Log.loggingDir.getAbsoluteFile()+"/readme.txt", 
							"Logs rotate from 0 to 19, most recent logs are always 0. We rotate the log everytime the page is reloaded or restored");		
				} catch (Throwable e) {
					System.out.print(ExceptionUtil.toStringWithStackTrace(e));
					SwingUtil.emergencyStartupReport("Your "+eye.util.logging.Log.loggingDir.getParentFile().getCanonicalPath()+" directory cannot be written to. "+
							"Try renaming it and running Equities Lab again.");
					System.exit(-1);
				}
			}
			else {
				// Remove existing file handlers so they are not left open
				for (Handler handler : eye_.getHandlers()) {
					// Each file handler is flushed and closed before it is removed. Clearing
					// clientFileHandler makes the block below build a fresh one.
					if (handler instanceof FileHandler) {
						((FileHandler)handler).flush();
						((FileHandler)handler).close();
						eye_.removeHandler(handler);
						if (handler == clientFileHandler)
							clientFileHandler = null;

					}
				}
			}
			// Generation 0, unique number 0 of the pattern below, which is where the newest
			// records go.
			loggingFileName = dirPath + name + ".0.0.log";
			// clean up old files (only when the file handler is first created)
			if (clientFileHandler == null) {
				File[] files = new File(dirPath).listFiles();
				// listFiles returns null when the path is not a directory or cannot be read.
				if (files == null) {
					throw new UtilException(dirPath+" is not a directory and/or we could not access it. "+
							"We need to access this directory.");
				}
				for (File f : files) {
					if (f.getName().startsWith(name)) {
						// Deletes only files with the "equities-lab" prefix whose last-modified
						// time is more than 3 days old.
						if (DateUtil.isDaysOlder(new Date(f.lastModified()), 3))
							f.delete();
					} 
				}
				// %g is the generation (0 to 19) and %u a unique number. Each file holds up to
				// 1,000,000 bytes across 20 files. Opening without append shifts the existing
				// generations, so file 0 starts fresh.
				clientFileHandler=  new FileHandler(dirPath + name + ".%g.%u.log", 1000000, 20);
			}
			clientFileHandler.setFormatter(new StandardFormatter());
			eye_.addHandler(clientFileHandler);	

			createRemoteLogger();
			configure();
		} catch (Throwable e) {
			System.out.print(ExceptionUtil.toStringWithStackTrace(e));
			SwingUtil.emergencyStartupReport("Your "+EyeConstants.getEqDir()+" directory cannot be written to. "+
						"Check your file permissions and try again.");
			System.exit(-1);
		}

	}	

	private static String UPDATE_KEY;
	
	private static String getUpdateKey() {
		// Built once and reused for every remote report.
		if (UPDATE_KEY==null)
			UPDATE_KEY = "updated=\""+ EyeInfo.getTimeClock();
		return UPDATE_KEY;
	}
	
	protected static void  createRemoteLogger() {
		final Handler remoteHandler = new RemoteHandler();
		eye_.addHandler(remoteHandler);		
	}
	
	private final static class RemoteHandler extends Handler {
	
		public RemoteHandler() {
		}

		@Override
		public void close() throws SecurityException {

		}

		@Override
		public void flush() {
		}

		@Override
		public void publish(final LogRecord record) {
			// Drops every record below WARNING, and every record while IGNORE_BACKTEST_DATA is
			// set.
			if (NavService.IGNORE_BACKTEST_DATA || record.getLevel().intValue() < Level.WARNING.intValue())
				return;
			// Attempt to throttle reports of the same error message if too many are happening at once
			// We may end up missing one here and there
			if (record.getMessage()!=null) {
				if (REMOTE_MESSAGES.getIfPresent(record.getMessage()) != null) {
					return;
				}
				else {
					REMOTE_MESSAGES.put(record.getMessage(), record.getMessage());
				}
			}
			if (record.getThrown()!=null) {
				final StackTraceElement[] stackElements = record.getThrown().getStackTrace();
				// Any frame in the whole stack, not just the top one, suppresses the report.
				for (StackTraceElement elem : stackElements) {
					// Filter out errors raised from connection, data service, logging
					// or login code, so they are not reported to the server.
					final String className = elem.getClassName();
					if (className.contains("ConnectionService") || className.contains("DataService") 
						|| className.contains("ClientLogging") || className.contains("LoginEx"))
						return;
						
				}
			}
			
			remoteLog.execute(()->{
				try {
					EyeRecord error = new EyeRecord();
					StringBuilder accum = new StringBuilder();
					try {
						// If the page handle fails, the error is swallowed so the report is still
						// sent without it.
						accum.append(getUpdateKey()+" page=\""+Env.getPage().toHandle()+"\"\n");
					} catch (final Throwable t) {}
					if (record.getMessage()!=null) {
						// Example: a record with message "x" and an exception whose message is
						// also "x" adds only the stack trace, which already contains "x".
						if (record.getThrown()==null || !record.getMessage().equals(record.getThrown().getMessage())) {
							// only add the message if it differs from the exception's message
							accum.append(record.getMessage());
							accum.append("\n");
						}
					}
					if (record.getThrown()!=null) {
						// A UserException adds its record message rather than a stack trace.
						if (record.getThrown() instanceof UserException) {
							accum.append(record.getMessage());
						} else {
							accum.append(ExceptionUtil.toStringWithStackTrace(record.getThrown()));
						}
					}
					error.set("clientError", accum.toString());
					error.set("errorLevel", record.getLevel().getName());
					final ConnectionService service = ServiceUtil.getServiceIfStarted(ConnectionService.class);
					// If the service is not started or not ready, the report is dropped, not
					// queued.
					if (service!=null && service.isReady())
						service.put("AccountControl/remoteLog", error, null);
				} catch (Throwable t) {
					// The stack of this throwable includes the RemoteHandler frames, so the filter
					// above keeps it from being reported remotely again.
					Log.severe("While trying to add a remote log", t);
				}
			});
		}
		
	}	
}
