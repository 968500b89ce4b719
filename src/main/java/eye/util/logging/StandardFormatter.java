/*
 * Turns records of the eye loggers into text; LogConfig's standard setup uses it for both the
 * console and the file handler.
 */
package eye.util.logging;

import eye.util.ExceptionUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/** One line per record: time, level, category, thread and message, then the stack trace if any */
public class StandardFormatter extends Formatter {
	/**
	 * SimpleDateFormat keeps state while it formats, which is why format is synchronized.
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

	@Override
	public synchronized String format(LogRecord record) {
		StringBuilder b = new StringBuilder();
		b.append(timeFormat.format(new Date(record.getMillis())));
		b.append(' ').append(record.getLevel().getName());
		String cat = record.getLoggerName();
		// A category logger such as eye.server is shown as [server]; the eye logger itself and
		// loggers outside it get no tag.
		if (cat != null && cat.startsWith(Log.ROOT + ".")) {
			b.append(" [").append(cat.substring(Log.ROOT.length() + 1)).append(']');
		}
		b.append(" (").append(Thread.currentThread().getName()).append(") ");
		b.append(formatMessage(record));
		b.append('\n');
		if (record.getThrown() != null) {
			b.append(ExceptionUtil.toStringWithStackTrace(record.getThrown()));
			b.append('\n');
		}
		return b.toString();
	}
}
