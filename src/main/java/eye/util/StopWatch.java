package eye.util;

import eye.util.logging.Log;

import java.util.concurrent.TimeUnit;

/**
 * Times the steps of some work and logs them (category "timing"). {@link #report(String)} logs the time
 * since the last mark and moves the mark; {@link #report(String, boolean)} with false leaves the mark, so a
 * series of such reports shows the running time since the mark.
 */
public class StopWatch implements Cloneable {
	public static final String CAT = "timing";
	private final String name;
	private final boolean verbose;
	private long markNanos;
	private long reportThresholdMillis;

	/** A watch named after its owner's class */
	public StopWatch(Object owner) {
		this(owner.getClass().getSimpleName(), false);
	}

	/** @param verbose report at info level rather than config */
	public StopWatch(String name, boolean verbose) {
		this.name = name;
		this.verbose = verbose;
		reset();
	}

	/** A watch in the same state, to report separately */
	public StopWatch copy() {
		try {
			return (StopWatch) clone();
		} catch (CloneNotSupportedException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public void mark() {
		markNanos = System.nanoTime();
	}

	/** Logs the time since the last mark and marks now */
	public void report(String message) {
		report(message, true);
	}

	/** Logs the time since the last mark; moves the mark to now if asked */
	public void report(String message, boolean mark) {
		long now = System.nanoTime();
		log(message, now - markNanos);
		if (mark) {
			markNanos = now;
		}
	}

	/** Logs the time since the given {@link System#nanoTime()} */
	public void report(String message, long startNanos) {
		log(message, System.nanoTime() - startNanos);
	}

	public void reset() {
		mark();
	}

	/** Steps quicker than this are not logged */
	public void setReportThreshold(long millis) {
		reportThresholdMillis = millis;
	}

	public void start() {
		reset();
	}

	@Override
	public String toString() {
		return name + " at " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - markNanos) + "ms";
	}

	private void log(String message, long nanos) {
		long millis = TimeUnit.NANOSECONDS.toMillis(nanos);
		if (millis < reportThresholdMillis) {
			return;
		}
		String text = name + ": " + message + " " + millis + "ms";
		if (verbose) {
			Log.info(text, CAT);
		} else {
			Log.config(text, CAT);
		}
	}
}
