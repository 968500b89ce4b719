/*
 * Converts numbers to and from display text: compact unit suffixes, "per" notation for tiny
 * values, percentages, currency, file sizes and trading-day spans. Parsing strips grouping
 * separators and currency symbols before it reads the number. Formatters are held per thread in
 * ThreadLocals and built lazily, and reset() swaps in new holders so every thread rebuilds its
 * formats. UNIT_FORMAT wraps formatWithUnits and parseWithUnits as a NumberFormat. NiceScale
 * derives rounded axis bounds and tick spacing for charts.
 */
package eye.util;

import eye.EyeConstants;
import eye.util.charactoristic.GeoRange;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class NumberUtil {

	public static final String PERCENT_FORMAT = "#.#'%'";

	/**
	 * Compiled lazily on the first matchesTradingDays call and left null until then.
	 */
	private static Pattern TRADING_DAYS_PATTERN;

	/**
	 * Held per thread because NumberFormat instances keep mutable state; getFmt fills it on first
	 * use in each thread.
	 */
	private static ThreadLocal<NumberFormat> fmt;
	/**
	 * Exposes the unit rules through the standard NumberFormat interface; both format overloads
	 * ignore the FieldPosition, and long values are widened to double.
	 */
	public static NumberFormat UNIT_FORMAT = new NumberFormat() {
		@Override
		public StringBuffer format(double number, final StringBuffer toAppendTo,
				final FieldPosition pos) {
			toAppendTo.append(formatWithUnits(number));
			return toAppendTo;
		}

		@Override
		public StringBuffer format(long number, final StringBuffer toAppendTo,
				final FieldPosition pos) {
			toAppendTo.append(formatWithUnits(number));
			return toAppendTo;
		}

		@Override
		public Number parse(final String source, final ParsePosition parsePosition) {
			// Reads from the current index to the end and then marks the whole source consumed; a
			// bad value throws instead of leaving the index unmoved.
			final Number result = parseWithUnits(source.substring(parsePosition.getIndex()));
			parsePosition.setIndex(source.length());
			return result;
		}

	};
	/**
	 * Per-thread array built by initFormats, where index 0 has no fraction digits and index i
	 * allows up to i.
	 */
	private static ThreadLocal<DecimalFormat[]> decFormatLocal;
	/**
	 * Indexed by how many times formatWithUnits divided by 1000; index 5 is the last one with a
	 * suffix.
	 */
	static String[] denominations = { "", "k", "m", "b", "t", "q" };

	static {
		// Only the ThreadLocal holders exist after class load; the formats themselves wait for
		// first use.
		reset();
	}

	/**
	 * Plain double arithmetic, so equal x values give infinity or NaN rather than an exception.
	 */
	public static double calcSlope(final double x1, final double x2, final double y1, final double y2) {
		return (y2 - y1) / (x2 - x1);
	}

	/**
	 * A gap exactly equal to the tolerance passes; only a larger gap throws.
	 */
	public static void checkNear(final double a, final double b, final double tolerence) {
		if (Math.abs(a - b) > tolerence)
			throw new IllegalStateException(formatDecimal(a) + " and " + formatDecimal(b) + " are not within "
					+ tolerence + " of each other");
	}

	/** checks if the two numbers are really close */
	public static boolean equal(final double a, final double b) {
		// The tolerance is absolute, not relative, so large values must be nearly identical to
		// count as equal.
		double c = a > b ? a - b : b - a;
		return Math.abs(c) < 0.00001;
	}

	public static String formatAsInteger(final Object value) {
		// Strings go through parseInt, so text with a fraction throws; Number values are truncated
		// by intValue.
		final int val = toInteger(value);
		return getFmt().format(val);
	}

	/**
	 * Returns the decimal representation of the value in percent
	 * 
	 * @param target
	 *            a number, or a string holding one
	 */
	public static String formatAsPercent(final Object target) {
		Number t;
		if (target instanceof String) {
			t = parseDouble((String) target);
		} else {
			t = (Number) target;
		}
		// A null target or a NaN gives " ? " with spaces, unlike the bare "?" used by formatCash.
		if (t == null || (t instanceof Double && ((Double) t).isNaN()))
			return " ? ";
		final double val = t.doubleValue();
		double absVal = Math.abs(val);

		// Places shrink as magnitude grows; below 100 at least two are kept, and more for tiny
		// values: 0.0004 fails the 0.01 and 0.001 checks, so checkPlaces ends at 4.
		int checkPlaces;
		if (absVal > 1000)
			checkPlaces = 0;
		else if (absVal > 100)
			checkPlaces = 1;
		else
		{
			checkPlaces = 2;
			if (val != 0)
				while (absVal < 1 / (Math.pow(10, checkPlaces)))
					checkPlaces++;

		}
		// Rounded to checkPlaces first, but getFmt still caps the printed fraction at four digits.
		return formatDecimal(val, checkPlaces) + "%";
	}

	public static String formatCash(final double value) {
		if (Double.isNaN(value))
			return "?";
		// Uses the default locale's currency format, so the symbol and separators depend on the
		// JVM locale.
		return NumberFormat.getCurrencyInstance().format(value);
	}

	public static String formatCash(final Object value) {
		if (value instanceof Double)
			return formatCash(((Double) value).doubleValue());
		// Non-Double values go straight to NumberFormat.format, which throws
		// IllegalArgumentException for anything that is not a Number.
		return NumberFormat.getCurrencyInstance().format(value);
	}

	public static String formatDecimal(final Number value) {
		if (value == null)
			return "unknown";
		// Uses unit suffixes and per-notation rather than a fixed number of places.
		return formatWithUnits(value);
	}

	public static String formatDecimal(final Number value, final int places) {
		// Rounds half up at the given place before formatting: 1.2367 with 2 places becomes
		// 123.67, then 124, then 1.24.
		return getFmt().format(getRounded(value, places));
	}

	public static String formatDecimalAsPercent(final Object target) {
		// Expects a fraction: 0.256 times 100 is 25.6, which rounds to the long 26, giving "26%"
		// with no decimals.
		Number t = (Number) target;
		t = Math.round(t.doubleValue() * 100);
		return t + "%";
	}

	public static String formatFileSize(double bytes) {
		int unit = 0;// starts as bytes
		// Each step divides by 1024 and rounds to a whole number: 1,500,000 bytes becomes 1465,
		// then 1, so it prints as 1 megabyte. The count stops at petabytes.
		while (bytes > 1023 && unit < 5) {
			unit++;
			bytes = getRounded(bytes / 1024.0, 0);
		}
		String unitString;
		switch (unit) {
		case 0:
			unitString = UtilConstants.FORMAT_FILESIZE_UNIT_BYTE;
			break;
		case 1:
			unitString = UtilConstants.FORMAT_FILESIZE_UNIT_KILOBYTE;
			break;
		case 2:
			unitString = UtilConstants.FORMAT_FILESIZE_UNIT_MEGABYTE;
			break;
		case 3:
			unitString = UtilConstants.FORMAT_FILESIZE_UNIT_GIGABYTE;
			break;
		case 4:
			unitString = UtilConstants.FORMAT_FILESIZE_UNIT_TERABYTE;
			break;
		case 5:
			unitString = UtilConstants.FORMAT_FILESIZE_UNIT_PETABYTE;
			break;
		default:
			unitString = "";
		}
		// The unit names and the final pattern are message keys resolved by EyeConstants.getMsg.
		return EyeConstants.getMsg(UtilConstants.FORMAT_FILESIZE, formatDecimal(bytes, 0), unitString);
	}

	/** This is the percent increase expected for almost any computation, like + 10% */
	@GeoRange
	public static String formatGeoAsPercent(double geo) {
		// Turns a growth factor into a percent: 1.1 becomes about 0.1, then 10, which prints as
		// "10%".
		geo -= 1; // 0 is no growth
		geo *= 100;
		return formatAsPercent(geo);
	}

	public static String formatNumber(Object value) {
		if (value instanceof String)
			value = parseDouble((String) value);
		// Only strings are parsed first; other objects must already be Number types for
		// NumberFormat.format.
		return getFmt().format(value);
	}

	/**
	 * formats small numbers as a count per power of ten, 0.0012 would be
	 * formatted "1.2 per 1,000"
	 */
	public static String formatPer(final double number) {
		try {
			// Reached from formatWithUnits only for non-zero magnitudes below 0.01; the assert
			// fires only when assertions are enabled.
			assert number < 0.01;
			double factor = 10;
			// Finds the smallest power of ten, starting at 10, that lifts the magnitude to at
			// least 1: 0.0012 gives 1000 and "1.2 per 1,000", and 0.0000025 gives "2.5 per 1m". A
			// zero input would never leave this loop.
			while (factor * Math.abs(number) < 1) {
				factor *= 10;
			}

			final double adj = number * factor;
			// Any failure, including the assert, is rethrown with the input value in the message.
			return formatDecimal(adj, 4) + " per " + formatWithUnits(factor);
		} catch (final Throwable e) {
			throw new IllegalStateException("While formatting " + number, e);
		}

	}

	public static String formatWithTradingDays(final double orig) {
		// Tries years, then quarters, then months of 252, 63 and 21 trading days, and keeps the
		// first unit giving a multiple of one half: 378 gives "1.5y", 189 gives "3q", 42 gives
		// "2mo", and 30 falls through to "30 days".
		String ifFits = formatWithTradingDaysHelper(orig, 252, "y");
		if (ifFits != null)
			return ifFits;
		ifFits = formatWithTradingDaysHelper(orig, 63, "q");
		if (ifFits != null)
			return ifFits;
		ifFits = formatWithTradingDaysHelper(orig, 21, "mo");
		if (ifFits != null)
			return ifFits;
		// Any value of at most 1, including zero and negatives, prints as "1 day".
		if (orig <= 1)
			return "1 day";
		return getFmt().format(orig) + " days";
	}

	public static String formatWithUnits(final double number) {
		return formatWithUnits(number, true);
	}

	public static String formatWithUnits(final double number, final boolean usePer) {
		if (Double.isInfinite(number))
			throw new IllegalStateException("Infinity not an expected value");

		if (Double.isNaN(number)) {
			return "?";
		}
		double abs = Math.abs(number);
		// Zero is excluded here, so formatPer never receives it.
		if (abs < .01 && abs > 0 && usePer) {
			return formatPer(number);
		}
		int denominationIndex = 0;

		final NumberFormat[] decFormats = ensureDecFormats();

		final boolean negative = number < 0;
		double curNumber = Math.abs(number);
		// Suffixes start at one million, so 999,999 stays plain with grouping and "k" is never
		// produced here. For 2,500,000 the loop divides twice, leaving 2.5 at index 2, which gives
		// "2.5m".
		if (curNumber >= 1000000) {
			double cand = curNumber / 1000.0;
			while (curNumber >= 1000) {
				denominationIndex++;
				curNumber = cand;
				cand /= 1000.0;
			}
		}

		// Past quadrillions the suffix array runs out, so the value is written as a multiple of a
		// power of 1000 and logged as a warning.
		if (denominationIndex > 5) // 5 = quadrillions (10^15)
		{
			if (curNumber == 1)
				return "1000^" + denominationIndex;

			final String val = decFormats[0].format(curNumber) + "* 1000^" + denominationIndex;
			Log.warning(new UserException("This seems way to big:" + val, false));
			return val;
		}
		abs = Math.abs(curNumber);

		NumberFormat format;
		// Larger scaled values get fewer fraction digits: 1234.5 uses format 1, 12.34 uses format
		// 2, 2.5 uses format 3, and 0.005 uses format 5.
		if (abs >= 10000) {
			format = decFormats[0];
		} else if (abs > 1000) {
			format = decFormats[1];
		} else if (abs > 10) {
			format = decFormats[2];
		} else if (abs > 1) {
			format = decFormats[3];
		} else if (abs > .01) {
			format = decFormats[4];
		} else if (abs > .001) {
			format = decFormats[5];
		} else {
			format = decFormats[6];
		}
		// The sign is added by hand because curNumber was made positive for scaling.
		String result = "";
		if (negative) {
			result = "-";
		}
		result += format.format(curNumber) + denominations[denominationIndex];
		return result;
	}

	public static String formatWithUnits(final Object value) {
		// A Double NaN returns early; types other than String and Number go to
		// ExceptionUtil.throwUnsupported.
		if (value instanceof Double && ((Double) value).isNaN())
			return "?";

		double number;
		if (value instanceof String)
			number = parseDouble((String) value);
		else if (value instanceof Number)
			number = ((Number) value).doubleValue();
		else
			throw ExceptionUtil.throwUnsupported(value);
		return formatWithUnits(number);
	}

	public static double getChange(final Object startValue, final Object endValue) {
		final Number numberStart = (Number) startValue;
		final Number numberEnd = (Number) endValue;
		final double doubleStart = numberStart.doubleValue();
		final double doubleEnd = numberEnd.doubleValue();

		// Percent change from start to end: 50 to 60 gives 120 - 100 = 20. A zero start gives
		// infinity or NaN.
		return (doubleEnd / doubleStart) * 100 - 100;

	}

	public static NumberFormat getFmt() {
		// Built with the default locale and a cap of four fraction digits; after reset() each
		// thread builds a new one.
		NumberFormat format = fmt.get();
		if (format == null) {
			format = NumberFormat.getInstance();
			format.setMaximumFractionDigits(4);
			fmt.set(format);
		}
		return format;
	}

	public static int getNumberOfDigits(final double number) {
		// Counts integer digits for values of at least 1: 999 gives floor(2.9996) + 1 = 3, and
		// 1000 gives 4. Values below 1 give zero or less.
		return (int) Math.floor(Math.log10(number)) + 1;
	}

	/**
	 * 
	 * @return the decimal separator for the current locale, a dot in most places
	 */
	public static char getPeriod() {
		return DecimalFormatSymbols.getInstance().getDecimalSeparator();
	}

	public static boolean hasFiniteValue(final double[] accum) {
		// True if at least one element is finite; an empty array gives false.
		for (final double value : accum)
			if (isFinite(value))
				return true;
		return false;
	}

	/** true if the double is not NAN, and not infinite */
	public static boolean isFinite(final Object val) {
		// Only a Double can pass, so a Float, an Integer or null all return false.
		if (val instanceof Double)
			return Double.isFinite(((Double) val));
		return false;
	}

	public static boolean isNan(final Object value) {
		if (value instanceof Double) {
			return Double.isNaN(((Double) value).doubleValue());

		} else if (value instanceof Float) {
			return Float.isNaN(((Float) value).floatValue());
		} else
			return false;
	}

	public static boolean isNonZero(final Double num) {
		// A null is not a Double instance, so it returns false here before any unboxing happens.
		if (isFinite(num))
			return !equal(num, 0);
		else
			return false;
	}

	/**
	 * Returns true if is within a tiny bit of a round number
	 * 
	 * @param n
	 *            the number to check
	 */
	public static boolean isRound(final Number n) {
		final double doubleVal = n.doubleValue();
		// rint picks the nearest integer, so both 2.999999 and 3.000001 count as round.
		return Math.abs(doubleVal - Math.rint(doubleVal)) < 0.00001;
	}

	public static boolean isZero(final Object value) {
		if (value instanceof Number)
		{
			// Integer and Long are compared exactly; every other Number is compared after
			// conversion to double.
			if (value instanceof Integer || value instanceof Long)
				return ((Number) value).longValue() == 0;
			else
				return ((Number) value).doubleValue() == 0;
		} else
			return false;
	}

	/** is a properly formatted number of trading days, as in 2.5q 3y */
	public static boolean matchesTradingDays(final String text) {
		if (TRADING_DAYS_PATTERN == null)
			TRADING_DAYS_PATTERN = Pattern.compile("[0-9.,]+[ ]*([qdaysym]*|mo|year|quarter|month)s?");
		return TRADING_DAYS_PATTERN.matcher(text).matches();
	}

	public static double max(final double... args) {
		// Starts at the most negative finite double, so an empty call returns -Double.MAX_VALUE; a
		// NaN argument never wins the comparison.
		double max = -Double.MAX_VALUE;
		for (final double f : args)
			if (f > max) {
				max = f;
			}
		return max;
	}

	public static double min(final double... args) {
		// An empty call returns Double.MAX_VALUE.
		double min = Double.MAX_VALUE;
		for (final double f : args)
			if (min > f) {
				min = f;
			}
		return min;

	}

	public static double parseCash(final String text) {
		try {
			// Tries the locale currency format first, then plain parsing. If both fail, the
			// original currency ParseException is wrapped and rethrown.
			return NumberFormat.getCurrencyInstance().parse(text).doubleValue();
		} catch (final ParseException e) {
			try {
				return parseDouble(text);
			} catch (final Throwable num) {
				throw ExceptionUtil.wrap(e);
			}

		}
	}

	public static double parseDouble(final Object value) {
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		else if (value instanceof String)
			return parseDouble((String) value);
		else
			throw new IllegalStateException("Cannot parse  " + value + " as a double");
	}

	/**
	 * 
	 * @param text
	 *            this is a non-user facing parse, commas and dollar signs are
	 *            stripped before parsing
	 */
	public static double parseDouble(String text) {
		assert text != null;
		// Strips literal commas and dollar signs whatever the locale, so Double.parseDouble then
		// needs a dot as the decimal point.
		text = preformat(text);
		return Double.parseDouble(text);
	}

	public static int parseInt(final Object value) {
		if (value instanceof Number)
			return ((Number) value).intValue();
		else if (value instanceof String)
			return parseInt((String) value);
		else
			throw new IllegalStateException("Cannot parse  " + value + " as an int");
	}

	public static int parseInt(String text) {
		// After stripping, "1,234" parses as 1234, but "1.5" throws NumberFormatException.
		text = preformat(text);
		return Integer.parseInt(text);
	}

	public static long parseLong(String text) {
		text = preformat(text);
		return Long.parseLong(text);
	}

	public static double parseUserDouble(final String text) {
		assert text != null;
		// Removes the default locale's grouping separator and currency symbol. NumberFormat.parse
		// ignores trailing text it cannot read, and Double.parseDouble runs only when nothing at
		// all parses.
		final String str = preformatForUser(text);
		try {
			return getFmt().parse(str).doubleValue();
		} catch (final ParseException e) {
			return Double.parseDouble(str);
		}
	}

	public static double parseWithTradingDays(final String target) {
		// Empty text means zero days.
		if (StringUtil.isEmpty(target))
			return 0;
		try {
			// Endings are checked in list order and the first match wins: "1.5q" strips "q" and
			// gives 1.5 × 63 = 94.5 days, and "3mo" matches "mo", not "m".
			final String[] endings = "days, day, d, m, mo, months, q, quarter, quarters, y, year, years".split(" *, *");
			final double[] multipliers = { 1, 1, 1, 21, 21, 21, 63, 63, 63, 252, 252, 252 };
			for (int i = 0; i < endings.length; i++) {
				final String ending = endings[i];
				if (target.endsWith(ending)) {
					final double value = parseUserDouble(target.substring(0, target.length() - ending.length()));
					return value * multipliers[i];
				}
			}
			return parseUserDouble(target);

		} catch (final Throwable e) {
			// Any parse failure becomes a UserException that names the input.
			throw new UserException("Could not parse " + target + " as a valid number of days", e, true);
		}
	}

	public static double parseWithUnits(String text) {
		text = preformatForUser(text);
		// "a per b" is parsed as a quotient of two recursive parses, so "1.2 per 1k" gives 1.2 /
		// 1000 = 0.0012, the inverse of formatPer.
		if (text.contains("per")) {
			final String[] parts = text.split("per");
			assert parts.length == 2;
			return parseWithUnits(parts[0]) / parseWithUnits(parts[1]);
		}
		final char last = text.charAt(text.length() - 1);
		// The suffix letters match the denominations array; any other trailing letter throws.
		double multiplier = 0;
		if (Character.isAlphabetic(last)) {
			switch (last) {
			case 'k':
				multiplier = 1000;
				break;
			case 'm':
				multiplier = 1000 * 1000;
				break;
			case 'q':
				multiplier = 1000.0 * 1000 * 1000 * 1000 * 1000;
				break;
			case 'b':
				multiplier = 1000 * 1000 * 1000;
				break;
			case 't':
				multiplier = 1000.0 * 1000 * 1000 * 1000;
				break;
			default:
				throw new IllegalStateException(text + " is not an expected value");

			}
			text = text.substring(0, text.length() - 1);
			double val = parseUserDouble(text);
			val *= multiplier;

			// Multipliers of a million or more round the result to a whole number, so "2.5m" gives
			// exactly 2,500,000, while "1.5k" keeps any fraction.
			if (multiplier >= 1e6) // 1e6 is 1 million
				val = Math.round(val);
			return val;
		} else
			return parseUserDouble(text);

	}

	public static void reset() {
		// New holders replace the old ones, so every thread, not just the caller, rebuilds its
		// formats on next use from the locale current at that time.
		fmt = new ThreadLocal<NumberFormat>();

		decFormatLocal = new ThreadLocal<DecimalFormat[]>();
	}

	/**
	 * Rounds num to N significant figures
	 * 
	 * @param num
	 *            the value to round
	 * @param n
	 *            the number of significant figures
	 */
	public static double roundToSignificantFigures(final double num, final int n) {
		// Zero returns early because log10(0) is negative infinity.
		if (num == 0)
			return 0;

		// Shifts n figures to the left of the decimal point: 1234.5 with n = 2 gives d = 4 and
		// power = -2, then 12.345 rounds to 12, which gives 1200.
		final double d = Math.ceil(Math.log10(num < 0 ? -num : num));
		final int power = n - (int) d;

		final double magnitude = Math.pow(10, power);
		final long shifted = Math.round(num * magnitude);
		return shifted / magnitude;
	}

	public static float scaleFont(final float dpi, final float screenWidth, final float screenHeight) {
		// Scale is relative to 96 DPI, and anything below 1.2 counts as 1.
		float standardDPI = 96f;
		float scale = dpi / standardDPI;

		if (scale < 1.2f)
			scale = 1f;
		final float minWidth = scale * 1280f;
		final float minHeight = scale * 900f;
		final float widthMax = screenWidth / minWidth;
		final float heightMax = screenHeight / minHeight;
		// Uses the tighter of the width and height fits against a 1280 by 900 layout: at 144 DPI
		// the scale is 1.5, and a 3840 by 2160 screen gives fits of 2 and 1.6, so 1.6 leaves the
		// scale unchanged.
		final float adjust = Math.min(widthMax, heightMax);
		if (adjust < 1)
			scale *= adjust;
		else if (adjust > 2) {
			Log.config("Sizing would make everything too small, so scaling up", "ui.size");
			scale *= adjust / 2;
		}
		// Floored at 1, then rounded to the nearest quarter: 1.3 becomes 5.2, then 5, then 1.25.
		scale = Math.max(scale, 1);
		scale = Math.round(scale * 4f) / 4f;
		return scale;
	}

	public static double[] selectNonFinite(final double[] series) {
		// Collects the indexes of NaN and infinite entries, and ArrayUtils.removeAll returns the
		// array without them, with finite entries kept in order.
		final ArrayList<Integer> remove = new ArrayList<>();
		for (int i = 0; i < series.length; i++) {
			if (!isFinite(series[i]))
				remove.add(i);
		}
		final int[] toRemove = ListUtil.toIntArray(remove);
		return ArrayUtils.removeAll(series, toRemove);
	}

	public static double toDouble(final Object value) {

		// Null maps to NaN and booleans to 1 or 0; any other type throws.
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value == null)
			return Double.NaN;
		if (value instanceof String)
			return parseDouble((String) value);
		if (value instanceof Boolean)
			return ((Boolean) value) ? 1 : 0;
		throw new IllegalStateException("Cannot parse " + value + " as double");

	}

	/** This is the percent increase expected for almost any computation, like + 10% */
	@GeoRange
	public static double toGeoFromPercent(final double percent) {
		// Inverse of toPercentFromGeo: 10 becomes 0.1 + 1 = 1.1.
		return percent / 100f + 1;
	}

	public static int toInteger(final Object value) {
		// Values that are neither String nor Number throw ClassCastException, and null throws
		// NullPointerException.
		if (value instanceof String)
			return parseInt((String) value);
		else
			return ((Number) value).intValue();
	}

	public static long toLong(final Object rowId) {
		if (rowId == null)
			throw new IllegalStateException("Cannot convert null");
		if (rowId instanceof Number)
			return ((Number) rowId).longValue();
		else
			throw ExceptionUtil.throwUnsupported(rowId);

	}

	/**
	 * Returns the number so that if the difference is 10%, 10 is returned. It assume the data is meant to be a %
	 * float, like .01 is .01%

	 * @param value e.g. 1.02 is a 2% gain
	 * @return a percent (value - 1)*100
	 */
	public static double toPercentFromGeo(final double value) {
		// NaN maps to 0 percent instead of propagating.
		if (Double.isNaN(value)) {
			return 0;
		}
		final double result = (value - 1) * 100;
		assert !Double.isNaN(result) : value + " turns into NAN";
		return result;

	}

	protected static String preformatForUser(String text) {
		// Locale-aware counterpart of preformat: removes the locale's grouping separator and
		// currency symbol, and throws if nothing is left.
		text = StringUtils.remove(text, getComma());
		text = text.trim();
		text = StringUtils.remove(text, DecimalFormatSymbols.getInstance().getCurrencySymbol());
		if (text.length() == 0)
			throw new NumberFormatException(text + " is not a number");
		return text;
	}

	private static NumberFormat[] ensureDecFormats() {
		// The array is built once per thread, on first use.
		DecimalFormat[] decFormats = decFormatLocal.get();
		if (decFormats == null) {
			decFormats = initFormats(8);
			decFormatLocal.set(decFormats);
		}
		return decFormats;
	}

	private static String formatWithTradingDaysHelper(final double orig, final double unit, final String symbol) {
		if (orig >= unit) {
			final double result = orig / unit;
			// Only multiples of one half count: 1.5 passes, but 1.25 does not.
			if (result % .5 == 0) {
				return getFmt().format(result) + symbol;
			}
		}
		return null;
	}

	private static char getComma() {
		return DecimalFormatSymbols.getInstance().getGroupingSeparator();
	}

	private static double getRounded(final Number val, final int places) {
		// Multiplies by 10^places, rounds half up, then divides back; negative places round to
		// tens and above, so 1234 with -2 gives 1200.
		final double exp = Math.pow(10, places);
		double rounded = val.doubleValue() * exp;
		rounded = Math.round(rounded);
		return rounded / exp;
	}

	/**
	 * creates decimal formats but dont want creation occurring at class load because of locale needs
	 * 
	 * @param limit
	 *            the number of formats to create
	 */
	private static DecimalFormat[] initFormats(final int limit) {
		// Index 0 groups digits with no fraction, and index i adds i optional fraction digits, so
		// trailing zeros are dropped.
		final DecimalFormat[] decFormats = new DecimalFormat[limit];
		decFormats[0] = new DecimalFormat("###,###,###,###,###");
		for (int i = 1; i < limit; i++) {
			String numPlaces = "";
			for (int j = 0; j < i; j++) {
				numPlaces += "#";
			}
			decFormats[i] = new DecimalFormat("###,###,###,###,###." + numPlaces);
		}
		return decFormats;
	}

	private static String preformat(String text) {
		// Only the literal comma and dollar sign are removed, whatever the locale.
		text = StringUtils.remove(text, ",");
		text = text.trim();
		text = StringUtils.remove(text, "$");
		if (text.length() == 0)
			throw new NumberFormatException(text + " is not a number");
		return text;
	}

	/**
	 * Every derived value is recomputed by calculate() whenever the constructor or a setter
	 * changes the inputs.
	 */
	public static class NiceScale {
		private double minPoint;
		private double maxPoint;
		/**
		 * Must be above 1, since calculate divides by maxTicks - 1.
		 */
		private int maxTicks = 10;
		private double tickSpacing;
		private double niceMin;
		private double niceMax;
		private boolean niceNumbers = true;

		/**
		 * Instantiates a new instance of the NiceScale class.
		 * 
		 * @param min
		 *            the minimum data point on the axis
		 * @param max
		 *            the maximum data point on the axis
		 */
		public NiceScale(final double min, final double max, final int maxTicks, final boolean nice) {
			this.minPoint = min;
			this.maxPoint = max;
			this.niceNumbers = nice;
			this.maxTicks = maxTicks;
			calculate();
		}

		public static NiceScale calcFencePosts(final int max, final double[] doubles, final boolean niceNumbers) {
			// Expects a non-empty array sorted in ascending order, since the first and last
			// elements are read as the range.
			final int rowCount = doubles.length;
			final double maxValue = doubles[rowCount - 1];
			double minValue = doubles[0];
			// Short series use the full range with at most rowCount + 2 ticks. Longer ones trim a
			// 1/max share from each end, and always use nice numbers: 100 rows with max 10 take
			// bounds from indexes 10 and 90.
			if (rowCount < max * 2) {
				final int maxTicks = Math.min(rowCount + 2, max);
				return new NiceScale(minValue, maxValue, maxTicks, niceNumbers);

			} else {
				final int lastCatStart = rowCount - (rowCount / max);
				int firstCatStart = (rowCount / max);
				final double adjustedMaxValue = doubles[lastCatStart];
				double adjustedMinValue = doubles[firstCatStart];
				final double original = adjustedMinValue;
				// Steps the lower bound past repeats of the same value, stopping at the last
				// element.
				while (adjustedMinValue == original && firstCatStart < doubles.length - 1) {
					firstCatStart++;
					adjustedMinValue = doubles[firstCatStart];
				}
				final int maxTicks = max;
				return new NiceScale(adjustedMinValue, adjustedMaxValue, maxTicks, true);
			}
		}

		public static double getNiceTick(final double a, final double b) {
			// Truncates b at coarser, then finer, powers of ten and returns the first result that
			// is at least a and below b: for a = 120 and b = 187, 100 fails and 180 fits. Falls
			// back to b.
			int round = (int) Math.log10(b);
			while (round > 0) {
				final double roundex = Math.pow(10, round);
				final double cand = Math.floor(b / roundex) * roundex;
				if (cand >= a && cand < b)
					return cand;
				round--;
			}
			return b;
		}

		/**
		 * Returns a "nice" number approximately equal to range Rounds the number if
		 * round = true Takes the ceiling if round = false.
		 *
		 * @param range
		 *            the data range
		 * @param round
		 *            whether to round the result
		 * @return a "nice" number to be used for the data range
		 */
		public static double niceNum(final double range, final boolean round) {
			final double exponent; /** exponent of range */
			final double niceFraction; /** nice, rounded fraction */
			final double fraction; /** fractional part of the range */

			// Splits the range into a fraction in [1, 10) and a power of ten: 0.37 gives exponent
			// -1 and fraction 3.7. The range must be positive.
			exponent = Math.floor(Math.log10(range));
			fraction = range / Math.pow(10, exponent);

			// Round mode picks the nearest of 1, 2, 5 or 10 by thresholds, and the other mode
			// takes the smallest that is not below the fraction: 1.4 rounds to 1 but ceils to 2.
			if (round) {
				if (fraction < 1.5)
					niceFraction = 1;
				else if (fraction < 3)
					niceFraction = 2;
				else if (fraction < 7)
					niceFraction = 5;
				else
					niceFraction = 10;
			} else {
				if (fraction <= 1)
					niceFraction = 1;
				else if (fraction <= 2)
					niceFraction = 2;
				else if (fraction <= 5)
					niceFraction = 5;
				else
					niceFraction = 10;
			}
			return niceFraction * Math.pow(10, exponent);
		}

		/**
		 * Calculate and update values for tick spacing and nice minimum and maximum
		 * data points on the axis.
		 */
		public void calculate() {
			// For min 3, max 87 and 10 ticks, the span 84 ceils to 100, then 100 / 9 = 11.1 rounds
			// to 10, so the bounds become 0 to 90.
			final double range = niceNum(maxPoint - minPoint, false);
			if (niceNumbers) {
				this.tickSpacing = (niceNum(range / (maxTicks - 1), true));
				this.niceMin = (Math.floor(minPoint / tickSpacing) * tickSpacing);
				this.niceMax = (Math.ceil(maxPoint / tickSpacing) * tickSpacing);
			} else {
				// The bounds stay as given, but the spacing still comes from the ceiled span.
				this.tickSpacing = (range / (maxTicks - 1));
				this.niceMin = minPoint;
				this.niceMax = maxPoint;
			}

		}

		/**
		 * 
		 * @return the bucket between 0 and max ticks
		 */
		public int getBucket(final double item) {
			// Measured from the raw minPoint, not niceMin; values outside the range are clamped to
			// the first or last bucket.
			if (item < minPoint)
				return 0;
			if (item > maxPoint)
				return maxTicks - 1;
			return (int) ((item - minPoint) / tickSpacing);
		}

		/**
		 * Returns the maximum value of the axis.
		 * 
		 * @return the maximum value of the axis
		 */
		public double getNiceMax() {
			return niceMax;
		}

		/**
		 * Returns the minimum value of the axis.
		 * 
		 * @return the minimum value of the axis
		 */
		public double getNiceMin() {
			return niceMin;
		}

		/**
		 * Returns the tick spacing of the axis.
		 * 
		 * @return the tick spacing of the axis
		 */
		public double getTickSpacing() {
			return tickSpacing;
		}

		public void setMaxTicks(final int maxTicks) {
			this.maxTicks = maxTicks;
			calculate();
		}

		public void setMinMaxPoints(final double minPoint, final double maxPoint) {
			this.minPoint = minPoint;
			this.maxPoint = maxPoint;
			calculate();
		}

		@Override
		public String toString() {
			return "scale " + niceMin + " to " + niceMax + ", step by " + tickSpacing + " max ticks:" + maxTicks;
		}
	}

	/**
	 * Message keys for the file size text, resolved through EyeConstants.getMsg.
	 */
	static class UtilConstants extends EyeConstants {

		public static final String FORMAT_FILESIZE_UNIT_BYTE = "FORMAT_BYTE";
		public static final String FORMAT_FILESIZE_UNIT_KILOBYTE = "FORMAT_KILOBYTE";
		public static final String FORMAT_FILESIZE_UNIT_MEGABYTE = "FORMAT_MEGABYTE";
		public static final String FORMAT_FILESIZE_UNIT_GIGABYTE = "FORMAT_GIGABYTE";
		public static final String FORMAT_FILESIZE_UNIT_TERABYTE = "FORMAT_TERABYTE";
		public static final String FORMAT_FILESIZE_UNIT_PETABYTE = "FORMAT_PETABYTE";

		public static final String FORMAT_FILESIZE = "FORMAT_FILESIZE_SIZE_UNIT";

	}

}
