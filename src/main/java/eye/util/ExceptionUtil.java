package eye.util;

import eye.util.logging.Log;

import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketTimeoutException;
import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.text.StringEscapeUtils;

public class ExceptionUtil {

	/** True if the stack trace of the throwable passes through a method of the given class */
	public static boolean containsClass(Throwable t, Class<?> target) {
		for (StackTraceElement elem : t.getStackTrace()) {
			if (elem.getClassName().equals(target.getName())
					|| elem.getClassName().startsWith(target.getName() + "$")) {
				return true;
			}
		}
		return false;
	}

	/** The message computed by the callable, or why it could not be computed */
	public static String extractMessage(Callable<String> message) {
		if (message == null) {
			return "";
		}
		try {
			return message.call();
		} catch (Throwable t) {
			return "(could not compute message: " + getMessage(t) + ")";
		}
	}

	/** A readable message: the throwable's own message, or its class name (and its cause's) when it has none */
	public static String getMessage(Throwable t) {
		if (t == null) {
			return "null";
		}
		String message = t.getMessage();
		if (StringUtil.isEmpty(message)) {
			message = t.getClass().getSimpleName();
			if (t.getCause() != null && t.getCause() != t) {
				message += " caused by " + getMessage(t.getCause());
			}
		}
		return message;
	}

	/** The innermost cause, or the throwable itself if it has no cause */
	public static Throwable getRootCause(Throwable t) {
		Throwable root = ExceptionUtils.getRootCause(t);
		return root == null ? t : root;
	}

	/** True if the throwable or one of its causes is of the given class */
	public static boolean isCauseOf(Throwable t, Class<? extends Throwable> target) {
		return ExceptionUtils.indexOfType(t, target) != -1;
	}

	/** Expected throwables (user mistakes, interruptions) are not bugs, so are not reported as such */
	public static boolean isExpected(Throwable t) {
		return UserException.isExpected(t) || isInterupt(t);
	}

	/** True if the throwable comes from canceling or interrupting work */
	public static boolean isInterupt(Throwable t) {
		for (Throwable cause : ExceptionUtils.getThrowableList(t)) {
			if (cause instanceof Interupt || cause instanceof InterruptedException
					|| cause instanceof ClosedByInterruptException || cause instanceof CancellationException
					|| (cause instanceof InterruptedIOException && !(cause instanceof SocketTimeoutException))) {
				return true;
			}
		}
		return false;
	}

	/** Always throws; declared to return so callers can write {@code throw ExceptionUtil.throwUnsupported()} */
	public static RuntimeException throwUnsupported() {
		throw new UnsupportedOperationException("Not supported");
	}

	/** Always throws, naming the unsupported value */
	public static RuntimeException throwUnsupported(Object value) {
		throw new UnsupportedOperationException(value + " is not supported");
	}

	/** Rethrows when assertions are on (debugging), otherwise only logs */
	public static void throwWhenAssert(Throwable t) {
		boolean asserting = false;
		assert asserting = true;
		if (asserting) {
			throw wrap(t);
		}
		Log.severe(t);
	}

	public static String toHTMLWithStackTrace(Throwable t) {
		String text = StringEscapeUtils.escapeHtml4(toStringWithStackTrace(t));
		return "<HTML>" + text.replace("\n", "<br>").replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;") + "</HTML>";
	}

	public static String toStringWithStackTrace(Throwable t) {
		return ExceptionUtils.getStackTrace(t);
	}

	/**
	 * Returns a runtime exception to throw for the throwable: itself if unchecked, an {@link Interupt} for
	 * interruptions, otherwise the throwable wrapped. Errors are rethrown as they are.
	 */
	public static RuntimeException wrap(Throwable t) {
		if (t instanceof Error) {
			throw (Error) t;
		}
		if ((t instanceof InvocationTargetException || t instanceof ExecutionException) && t.getCause() != null) {
			return wrap(t.getCause());
		}
		if (t instanceof RuntimeException) {
			return (RuntimeException) t;
		}
		if (t instanceof InterruptedException) {
			Thread.currentThread().interrupt();
			return new Interupt(t);
		}
		return new RuntimeException(t);
	}
}
