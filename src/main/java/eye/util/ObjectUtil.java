/*
 * Null-tolerant comparison, equality and display-formatting helpers, plus a sleep that turns
 * interruption into an exception the caller need not declare. compare and compareForNull share one
 * null ordering, nulls first, and compare passes two non-null values on to Comparable. format
 * picks a text form from the value's runtime type, and the varargs form joins several such forms.
 */
package eye.util;

import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;

public class ObjectUtil {
	
	/**
	 * Nulls sort first: (null, x) gives -1, (x, null) gives 1, and two nulls give 0; two non-null
	 * values use a1's compareTo.
	 */
	public static int compare (Object a1, Object a2) {
		if (a1 != null && a2 != null) {
			if (a1 instanceof Comparable && a2 instanceof Comparable) {
				return ((Comparable)a1).compareTo(a2);				
			}
			// With assertions disabled, a pair that is not Comparable falls through to 0 and so
			// counts as equal.
			assert false: "Why is " + a1 + " or " +  a2  + " not comparable?";
			return 0;
		}
		else if (a1 == null && a2 == null) {
			return 0;
		}
		else if (a1 == null) {
			return -1;
		}
		else {
			return 1;
		}
	}
	
	/** Returns null when both are non-null, otherwise orders null first */
	public static Integer compareForNull (Object a1, Object a2) {
		if (a1 != null && a2 != null) {
			return null;
		}
		else if (a1 == null && a2 == null) {
			return 0;
		}
		else if (a1 == null) {
			return -1;
		}
		else {
			return 1;
		}
	}

	public static boolean equals(Object a1, Object a2) {
		// The identity test also covers both arguments being null, so a1.equals is only reached
		// with two distinct references.
		if (a1 == a2)
			return true;
		if (a1 != null && a2 != null && a1.equals(a2))
			return true;
		return false;
	}

	public static String format(Object value) {
		String formattedValue;
		if (value == null) {
			formattedValue = "";
		}
		else if (value instanceof Number) {
			formattedValue = NumberUtil.formatWithUnits(value);
		}
		else if (value instanceof Date) {
			return DateUtil.displayFormat.format(value);
		}
		else if (value instanceof String) {
			formattedValue = (String)value;
		}
		else if (value.getClass().isArray()) {
			formattedValue = ArrayUtils.toString(value);			
		}
		else if (value instanceof UserException) {
			formattedValue = ((UserException)value).getMessage();
		}
		else if (value instanceof HasHandle) {
			formattedValue =  ((HasHandle)value).toHandle();
		}
		else {
			formattedValue = value + "";
		}
		return formattedValue;

	}

	
	public static String format(Object... args) {
		StringBuilder builder = new StringBuilder();
		for (Object obj: args) {
			// Every value gets a leading space, so format("a", "b") gives " a b" and an empty call
			// gives "".
			builder.append(" " + format(obj));
		}
		return builder.toString();
	}

	public static boolean notEquals(Object a1, Object a2) {
		return !equals(a1, a2);
	}
	
	public static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		}
		catch (InterruptedException e) {
			// Interupt is thrown without a throws clause, so by Java's rules it is unchecked.
			throw new Interupt(e);
		}
	}
}
