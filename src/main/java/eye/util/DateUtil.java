/*
 * Static date helpers for the program: Date arithmetic through Calendar, comparisons, range
 * checks, display strings and parsing of text typed by users. Many methods normalize a date to its
 * pure form, which is noon US/Eastern with zero minutes, seconds and millis, so values from the
 * same Eastern day compare equal. makePure is the single place that defines that form.
 * parseUserDate first tries the short locale date format and then falls back to Chronic
 * natural-language parsing, which shares one mutable Options instance whose reference time is
 * refreshed on each fallback. The public format fields are mutable statics, and reset rebuilds
 * them and the Options.
 */
package eye.util;

import com.mdimension.jchronic.Chronic;
import com.mdimension.jchronic.Options;
import com.mdimension.jchronic.tags.Pointer;
import com.mdimension.jchronic.utils.Span;

import java.text.DateFormat;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class DateUtil {

	public static final long ONE_DAY = 1000 * 60 * 60 * 24;
	/**
	 * Fixed-length spans: a month here is always 31 days and a year always 365 days, so they serve
	 * only as approximate thresholds and not for calendar arithmetic.
	 */
	public static final long ONE_MONTH = ONE_DAY * 31;
	public static final long ONE_YEAR = ONE_DAY * 365;
	public static final int ONE_MINUTE = 60 * 1000;

	public static final int ONE_HOUR = 60 * ONE_MINUTE;

	/**
	 * Parsed once at class load by the Date(String) constructor, so the value is midnight in the
	 * default time zone of that JVM.
	 */
	public static final long YEAR_THREE_THOUSAND = new Date("1/1/3000").getTime();

	/**
	 * These formatters are public and non-final, so callers can replace them; reset restores the
	 * values built here.
	 */
	public static FastDateFormat displayFormat = FastDateFormat.getDateInstance(DateFormat.MEDIUM);;
	public static FastDateFormat defaultFormat = FastDateFormat.getDateInstance(DateFormat.SHORT);;
	public static FastDateFormat editFormat = FastDateFormat.getInstance("MM/dd/yyyy");;
	public static FastDateFormat logFormat = FastDateFormat.getInstance("MMM dd, hh:mm:sss");;
	public static FastDateFormat taskFormat = FastDateFormat.getInstance("hh:mm:ss");;
	public static FastDateFormat displayNoYear = FastDateFormat.getInstance("MMM d");;
	public static FastDateFormat serverFormat = FastDateFormat.getInstance("yyyy-MM-dd");
	public static FastDateFormat yearOnlyFormat = FastDateFormat.getInstance("yyyy");
	public static FastDateFormat monthFormat = FastDateFormat.getInstance("MMM yyyy");
	public static FastDateFormat monthAndDayFormat = FastDateFormat.getInstance("MMM dd");
	public static FastDateFormat monthOnlyFormat = FastDateFormat.getInstance("MMM");
	public static FastDateFormat dayInWeekFormat = FastDateFormat.getInstance("E M/dd");
	public static FastDateFormat weekInYearFormat = FastDateFormat.getInstance("yyyy, 'week' w");
	public static FastDateFormat splunkLoggingFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss:SSS");
	public static FastDateFormat dayAndYearFormat = FastDateFormat.getInstance("d, yyyy");
	public static FastDateFormat displayTimeFormat = FastDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
	public static FastDateFormat BATCH_FORMAT = FastDateFormat.getInstance("h:mm:ss");

	/**
	 * Shared Chronic settings used by the fallback branch of parseUserDate; the PAST context makes
	 * ambiguous phrases resolve to earlier dates rather than later ones.
	 */
	private static Options options = new Options();

	static {
		options.setContext(Pointer.PointerType.PAST);
		options.setNow(Calendar.getInstance());
	}

	/**
	 * Adds calendar days in the default zone and keeps the time of day; a negative amount moves
	 * backwards.
	 */
	public static Date addDays(Date current, int ammount) {
		Calendar d = DateUtil.toCal(current);
		d.add(Calendar.DAY_OF_YEAR, ammount);
		return d.getTime();
	}

	/**
	 * Counts from the current instant, time included, whereas addMonths(int) counts from today's
	 * pure date.
	 */
	public static Date addDays(int ammount) {
		return addDays(new Date(), ammount);
	}

	public static Date addHours(Date current, int ammount) {
		Calendar d = DateUtil.toCal(current);
		d.add(Calendar.HOUR_OF_DAY, ammount);
		return d.getTime();
	}

	public static Date addMonths(Date current, int ammount) {
		Calendar d = DateUtil.toCal(current);
		d.add(Calendar.MONTH, ammount);
		return d.getTime();
	}

	public static Date addMonths(int ammount) {
		return DateUtil.addMonths(getPureDate(), ammount);
	}

	public static Date addWeeks(Date current, int ammount) {
		Calendar d = DateUtil.toCal(current);
		d.add(Calendar.WEEK_OF_YEAR, ammount);
		return d.getTime();
	}

	/**
	 * Unlike the other add methods, the result is purified, so the time of day becomes noon
	 * Eastern.
	 */
	public static Date addYears(Date current, int ammount) {
		Calendar d = DateUtil.toCal(current);
		d.add(Calendar.YEAR, ammount);
		DateUtil.makePure(d);
		return d.getTime();
	}

	/**
	 * Anything on today's calendar day returns false, even an instant later today; only later days
	 * count.
	 */
	public static boolean afterToday(Date asOf) {
		if (DateUtil.isToday(asOf)) {
			return false;
		}
		return asOf.getTime() > new Date().getTime();
	}

	/**
	 * The Long check comes before the null check; both are safe because instanceof is false for
	 * null. Other Number types fall through to the exception.
	 */
	public static Date asDate(Object value) {
		if (value instanceof Long) {
			return new Date((Long) value);
		}
		if (value == null) {
			return null;
		}
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof String) {
			return parseUserDate((String) value);
		}
		throw new IllegalStateException(value + " cannot be parsed as date");
	}

	/**
	 * Whole days are truncated, so a span from 364 to 367 days passes. It always returns true so
	 * it can sit inside an assert statement and costs nothing when assertions are off.
	 */
	public static boolean assertIsAboutYear(Date curStart, Date curEnd) {
		int days = (int) ((curEnd.getTime() - curStart.getTime()) / DateUtil.ONE_DAY);
		assert days <= 367 && days >= 364 : DateUtil.format(curStart, curEnd) + " should have a year, not " + days + " days";
		return true;
	}

	/**
	 * Each argument may be a Date, a Number of epoch millis or user text, all reduced to millis by
	 * toTime.
	 */
	public static boolean before(Object beforeObj, Object afterObj) {
		long before = toTime(beforeObj);
		long after = toTime(afterObj);
		return before < after;
	}

	public static boolean beforeOrEquals(Object before, Object after) {
		long beforeNum = toTime(before);
		long afterNum = toTime(after);
		return beforeNum <= afterNum;
	}

	/**
	 * The year is dropped from the start when both ends share a year, and the end shows only day
	 * and year when they also share a month, giving the form "MMM d to d, yyyy".
	 */
	public static String format(Date start, Date end) {
		StringBuilder builder = new StringBuilder();
		if (start == null && end == null) {
			return "none";
		}
		if (start == null) {
			return "? to " + DateUtil.displayFormat.format(end);
		}
		if (end == null) {
			return DateUtil.displayFormat.format(start) + " to ?";
		}
		if (start.getYear() == end.getYear()) {
			builder.append(DateUtil.displayNoYear.format(start));
		} else {
			builder.append(DateUtil.displayFormat.format(start));
		}
		builder.append(" to ");

		if (start.getYear() == end.getYear() && start.getMonth() == end.getMonth()) {
			builder.append(DateUtil.dayAndYearFormat.format(end));
		} else {
			builder.append(DateUtil.displayFormat.format(end));
		}
		return builder.toString();
	}

	public static String format(long start, long end) {
		return format(new Date(start), new Date(end));
	}

	/**
	 * Doubles are truncated to epoch millis; any other non-String value is handed to
	 * FastDateFormat, which formats Dates, Calendars and Longs.
	 */
	public static String format(Object cand) {
		if (cand == null) {
			return "none";
		}
		if (cand instanceof String) {
			return (String) cand;
		}
		if (cand instanceof Double) {
			long casted = ((Number) cand).longValue();
			return displayFormat.format(casted);
		}
		return displayFormat.format(cand);
	}

	/**
	 * Times from today show only the clock; older or future values also show month and day.
	 */
	public static String formatDateAndTime(Date dateAndTime) {
		if (dateAndTime == null) {
			return "unknown";
		}
		if (isToday(dateAndTime)) {
			return DateUtil.taskFormat.format(dateAndTime);
		} else {
			return DateUtil.logFormat.format(dateAndTime);
		}
	}

	/**
	 * Measures the span from a fixed base date parsed from "2012", so month lengths come from that
	 * year. Once there is at least one year, days are rounded into months: 1 year, 2 months and 20
	 * days becomes 1 year, 3 months and then drops the 20 days, printing "1 year, 3 months". Zero
	 * days gives an empty string.
	 */
	public static String formatPeriod(int numDays) {
		LocalDate date = DateUtil.toLocalDate(DateUtil.parseUserDate("2012"));
		Period period = Period.between(date, date.plus(numDays, ChronoUnit.DAYS));
		String accum = "";
		if (period.getYears() > 0) {
			accum += period.getYears() + " year" + maybeS(period.getYears());
			if (period.getDays() > 15) {
				period = period.plusMonths(1);
			}
			period = period.minusDays(period.getDays());
		}
		if (period.getMonths() > 0) {
			if (accum.length() > 0) {
				accum += ", ";
			}
			accum += period.getMonths() + " month" + maybeS(period.getMonths());
		}
		if (period.getDays() > 0) {
			if (accum.length() > 0) {
				accum += ", ";
			}
			accum += period.getDays() + " day" + maybeS(period.getDays());
		}
		return accum;
	}

	public static String formatServer(Date start, Date end) {
		StringBuilder builder = new StringBuilder();
		builder.append(DateUtil.serverFormat.format(start) + "-to-" + DateUtil.serverFormat.format(end));
		return builder.toString();
	}

	public static String formatYearRange(Date start, Date end) {
		StringBuilder builder = new StringBuilder();
		builder.append(DateUtil.monthFormat.format(start)).append(" to ").append(DateUtil.monthFormat.format(end));
		return builder.toString();
	}

	public static int getCurrentYear() {
		return getYear(new Date());
	}

	/**
	 * Counts whole 24-hour periods between the instants, truncated toward zero and negative when
	 * end precedes start.
	 */
	public static int getDays(Date start, Date end) {
		return (int) ChronoUnit.DAYS.between(start.toInstant(), end.toInstant());
	}

	public static int getLastDayInMonth(LocalDate target) {
		return target.lengthOfMonth();
	}

	/**
	 * Works on a copy, so the caller's Date is not changed.
	 */
	public static Date getPure(Date date) {
		Date newDate = new Date(date.getTime());
		makePure(newDate);
		return newDate;
	}

	public static Date getPure(String text) {
		Date d = parseUserDate(text);
		makePure(d);
		return d;
	}

	public static Calendar getPureCal() {
		Calendar c = Calendar.getInstance();
		makePure(c);
		return c;
	}

	public static Date getPureDate() {
		return getPureCal().getTime();
	}

	public static Date getPureDate(Object date) {
		Date d = new Date(toTime(date));
		makePure(d);
		return d;
	}

	/** returns # of milliseconds between two times, trimmed to # of days */
	public static long getRangeDiff(Date lowVal, Date highVal) {
		if (lowVal == null || highVal == null) {
			return 0;
		}
		long diff = highVal.getTime() - lowVal.getTime();
		if (diff < 0) {
			return 0;
		}
		long roundDates = diff % ONE_DAY;
		diff -= roundDates;
		return diff;
	}

	public static long getTime(Object target) {
		if (target instanceof Date) {
			return ((Date) target).getTime();
		}
		if (target instanceof Long) {
			return (long) target;
		}
		throw new IllegalStateException("Cannot extract time from " + target);
	}

	public static int getYear(Date begin) {
		return DateUtil.toCal(begin).get(Calendar.YEAR);
	}

	public static Date getYesterday() {
		Date d = DateUtil.addDays(-1);
		d.setHours(11);
		d.setMinutes(99);
		d.setSeconds(59);
		return d;
	}

	/** get whether instant is within requested time range */
	public static boolean isBetweenHours(Instant target, int start, int end) {
		int hour = target.atZone(ZoneId.systemDefault()).getHour();
		if (start < end) {
			return (hour >= start && hour <= end);
		} else {
			return (hour >= start || hour <= end);
		}
	}

	public static boolean isBetweenHours(int start, int end) {
		return isBetweenHours(Instant.now(), start, end);
	}

	/**
	 * A null date counts as older. Both sides are compared as pure dates, so with days = 7 only
	 * dates at least eight days before today return true.
	 */
	public static boolean isDaysOlder(Date date, int days) {

		if (date == null) {
			return true;
		}

		date = getPure(date);
		Date d = getPureDate();
		d = DateUtil.addDays(d, days * -1);
		return date.before(d);
	}

	/**
	 * Null entries are skipped and equal neighbours are allowed, so (a, null, a) is in order.
	 */
	public static boolean isInOrder(Date... dates) {
		Date start = null;
		for (Date date : dates) {
			if (date == null) {
				continue;
			}
			if (start != null && !beforeOrEquals(start, date)) {
				return false;
			}
			start = date;
		}
		return true;
	}

	/**
	 * Compares the instant with its own purified copy, so only noon Eastern with zero seconds and
	 * millis passes.
	 */
	public static boolean isPure(Calendar target) {
		Calendar c = Calendar.getInstance();
		c.setTime(target.getTime());
		makePure(c);
		return c.getTime().getTime() == target.getTime().getTime();
	}

	public static boolean isPure(Date target) {
		Calendar c = Calendar.getInstance();
		c.setTime(target);
		makePure(c);
		return c.getTime().getTime() == target.getTime();
	}

	/**
	 * A missing end means now and a missing start means the date parsed from "1990". The
	 * comparisons are strict, so ranges that only touch at one instant do not overlap.
	 */
	public static boolean isRangeOverlapping(Date startA, Date endA, Date startB, Date endB) {
		if (endA == null) {
			endA = new Date();
		}
		if (endB == null) {
			endB = new Date();
		}
		if (startA == null) {
			startA = DateUtil.parseUserDate("1990");
		}
		if (startB == null) {
			startB = DateUtil.parseUserDate("1990");
		}
		return startA.before(endB) && endA.after(startB);
	}

	/**
	 * Compares the pure forms, so the day is taken in US/Eastern, whereas isToday compares in the
	 * default zone.
	 */
	public static boolean isSameDay(Date a, Date b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		a = getPure(a);
		b = getPure(b);
		return a.getTime() == b.getTime();
	}

	public static boolean isToday(Date start) {
		if (start == null) {
			return false;
		}
		return DateUtils.isSameDay(start, new Date());
	}

	/**
	 * getDay uses the default zone, where 0 is Sunday and 6 is Saturday.
	 */
	public static boolean isWeekend(Date firstDate) {
		return firstDate.getDay() == 0 || firstDate.getDay() == 6;
	}

	/**
	 * A null bound is open on that side; both bounds are inclusive.
	 */
	public static boolean isWithin(Date date, Date start, Date end) {
		long time = date.getTime();
		long startTime = start == null ? Long.MIN_VALUE : start.getTime();
		long endTime = end == null ? Long.MAX_VALUE : end.getTime();
		return startTime <= time && time <= endTime;
	}

	/**
	 * This is a 24-hour distance test, not a calendar test: two instants just either side of
	 * midnight still match.
	 */
	public static boolean isWithinDay(Date a, Date b) {
		if (a == null || b == null) {
			return false;
		}
		return Math.abs(a.getTime() - b.getTime()) < ONE_DAY;
	}

	public static boolean isWithinDays(Date a, Date b, int days) {
		if (a == null || b == null) {
			return false;
		}
		return Math.abs(a.getTime() - b.getTime()) < ONE_DAY * days;
	}

	/**
	 * The zone is set before the fields so the hour, minute and second fields are applied in
	 * Eastern time, and the result keeps the Eastern date of the original instant.
	 */
	public static void makePure(Calendar c) {
		c.setTimeZone(TimeZone.getTimeZone("US/Eastern"));
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Mutates the given Date in place, unlike getPure.
	 */
	public static void makePure(Date date) {
		Calendar d = Calendar.getInstance();
		d.setTime(date);
		makePure(d);
		date.setTime(d.getTimeInMillis());
	}

	/**
	 * Sorts the passed array in place, so the caller sees it reordered, and returns its earliest
	 * element.
	 */
	public static Date min(Date... dates) {
		Arrays.sort(dates);
		return dates[0];
	}

	/**
	 * Whole years come from Period; the remaining days are divided by the length of the end date's
	 * year. Example: 1 full year plus 73 days ending in a non-leap year gives 1 + 73/365 = 1.2.
	 */
	public static double numYears(Date start, Date end) {
		LocalDate startLocal = DateUtil.toLocalDate(start);
		LocalDate endLocal = DateUtil.toLocalDate(end);
		Period period = Period.between(startLocal, endLocal);
		int numFullYears = period.getYears();
		startLocal = startLocal.plusYears(numFullYears);
		double date = ChronoUnit.DAYS.between(startLocal, endLocal);
		if (endLocal.isLeapYear()) {
			return numFullYears + date / 366;
		} else {
			return numFullYears + date / 365;
		}
	}

	/**
	 * Expects yyyy-MM-dd; a ParseException is rethrown through ExceptionUtil.wrap.
	 */
	public static Date parseServer(String date) {
		try {
			return DateUtil.serverFormat.parse(date);
		} catch (ParseException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * All-digit text is read by size: above 2100 it is epoch millis, 1900 to 2100 becomes the
	 * first of January of that year, and below 25 becomes a year in the 2000s, so 7 becomes
	 * "2007-1-1". Values from 25 to 1899 are left as they are. Every non-null result is purified.
	 */
	public static Date parseUserDate(String date) {

		if (StringUtil.isEmpty(date)) {
			return null;
		}
		date = date.trim().toLowerCase();
		if (StringUtil.isEmpty(date)) {
			return null;
		}
		if (date.equals("today")) {
			Date d = new Date();
			makePure(d);
			return d;
		}

		if (StringUtil.isNumeric(date)) {
			long value = NumberUtil.parseLong(date);
			if (value > 2100) {
				return new Date(value);
			}
			if (value >= 1900) {
				date = value + "-1-1";
			} else if (value < 25) {
				date = String.format("20%02d-1-1", value);
			}
		}
		try {
			Date d = DateUtil.defaultFormat.parse(date);
			makePure(d);
			return d;
		} catch (Throwable e) {
			// fall back to natural-language parsing
			options.setNow(Calendar.getInstance());
			Span s = Chronic.parse(date, options);
			if (s == null) {
				throw new UserException("Could not parse " + date + " as a date", true);
			}
			Calendar target = s.getBeginCalendar();
			makePure(target);
			Date d = target.getTime();
			assert DateUtil.isPure(d);
			return d;
		}
	}

	/**
	 * Splits on commas with any surrounding spaces; an empty piece, as in "a, ,b", yields a null
	 * entry.
	 */
	public static List<Date> parseUserDateList(String dates) {
		List<Date> accum = new ArrayList<Date>();
		for (String date : dates.split(" *, *")) {
			accum.add(parseUserDate(date));
		}
		return accum;
	}

	/**
	 * Replaces each of these format fields and the Chronic Options with fresh instances,
	 * discarding any values callers assigned.
	 */
	public static void reset() {

		displayFormat = FastDateFormat.getDateInstance(DateFormat.MEDIUM);
		defaultFormat = FastDateFormat.getDateInstance(DateFormat.SHORT);
		editFormat = FastDateFormat.getInstance("MM/dd/yyyy");
		logFormat = FastDateFormat.getInstance("MMM dd, hh:mm:sss");
		taskFormat = FastDateFormat.getInstance("hh:mm:ss");
		displayNoYear = FastDateFormat.getInstance("MMM d");
		serverFormat = FastDateFormat.getInstance("yyyy-MM-dd");
		yearOnlyFormat = FastDateFormat.getInstance("yyyy");
		monthFormat = FastDateFormat.getInstance("MMM yyyy");
		monthAndDayFormat = FastDateFormat.getInstance("MMM dd");
		monthOnlyFormat = FastDateFormat.getInstance("MMM");
		dayInWeekFormat = FastDateFormat.getInstance("E M/dd");
		weekInYearFormat = FastDateFormat.getInstance("yyyy, 'week' w");
		splunkLoggingFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss:SSS");
		displayTimeFormat = FastDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		BATCH_FORMAT = FastDateFormat.getInstance("h:mm:ss");

		options = new Options();
		options.setContext(Pointer.PointerType.PAST);
		options.setNow(Calendar.getInstance());
	}

	/**
	 * A date already on the last day of its month is returned as the same instance and is not
	 * purified. Any other date goes back to the last day of the previous month, purified.
	 */
	public static Date roundDownToEndOfMonth(Date target) {
		LocalDate date = toLocalDate(target);
		if (date.getDayOfMonth() == date.lengthOfMonth()) {
			return target;
		}
		date = date.minusMonths(1);
		date = date.withDayOfMonth(date.lengthOfMonth());
		Date newDate = toDate(date);
		makePure(newDate);
		return newDate;
	}

	/**
	 * Only the day of month changes; the time of day is kept.
	 */
	public static java.util.Date roundDownToFirstOfMonth(Date date) {
		Calendar cal = toCal(date);
		cal.set(Calendar.DATE, 1);
		return cal.getTime();
	}

	/**
	 * getDay counts Sunday as 0, so (day + 6) % 7 is the number of days back to Monday: Sunday
	 * goes back 6 and Wednesday goes back 2.
	 */
	public static Date roundDowntoMonday(Date date) {
		date = new Date(date.getTime());
		int day = date.getDay();
		if (day == 1) {
			return date;
		}
		day = (day + 6) % 7;
		return addDays(date, -1 * day);
	}

	/**
	 * Goes back day + 1 days, so Sunday goes back 1 and Friday goes back 6, landing on the
	 * Saturday before.
	 */
	public static Date roundDownToSaturday(Date date) {
		date = new Date(date.getTime());
		int day = date.getDay();
		if (day == 6) {
			return date;
		}
		int numDays = (-1 * (day + 1));
		return addDays(date, numDays);
	}

	/**
	 * Works on a copy and keeps the time of day.
	 */
	public static Date roundDowntoStartOfYear(Date date) {
		date = new Date(date.getTime());
		date.setDate(1);
		date.setMonth(0);
		return date;
	}

	public static Calendar toCal(Date begin) {
		Calendar d = Calendar.getInstance();
		d.setTime(begin);
		return d;
	}

	/**
	 * Unlike asDate, any Number is taken as epoch millis and LocalDate values are accepted.
	 */
	public static Date toDate(Object obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof Date) {
			return (Date) obj;
		}
		if (obj instanceof LocalDate) {
			return toDateFromLocal((LocalDate) obj);
		}
		if (obj instanceof Number) {
			return new Date(((Number) obj).longValue());
		}
		if (obj instanceof String) {
			return parseUserDate((String) obj);
		}
		throw new IllegalStateException("Don't know how to convert " + obj + " to a date");
	}

	/**
	 * Gives midnight at the start of that date in the default zone, not a pure date.
	 */
	public static Date toDateFromLocal(LocalDate date) {
		Instant instant = date.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
		return Date.from(instant);
	}

	/**
	 * Truncates to whole days: 1.5 days of millis prints "1 days".
	 */
	public static String toDays(double mili) {
		return String.format("%d days", TimeUnit.MILLISECONDS.toDays((long) mili));
	}

	public static Date toEndOfMonth(Date date) {
		LocalDate d = DateUtil.toLocalDate(date);
		d = d.with(TemporalAdjusters.lastDayOfMonth());
		return DateUtil.toDate(d);
	}

	public static Date toFirstDayOfNextYear(Date date) {
		LocalDate d = DateUtil.toLocalDate(date);
		d = d.with(TemporalAdjusters.firstDayOfNextYear());
		return DateUtil.toDate(d);
	}

	public static LocalDate toLocalDate(Date date) {
		return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	/**
	 * A String goes through parseUserDate, so text that parses to null leaves nothing to call
	 * getTime on.
	 */
	public static long toTime(Object date) {
		if (date instanceof Date) {
			return ((Date) date).getTime();
		}
		if (date instanceof Number) {
			return ((Number) date).longValue();
		}
		if (date instanceof String) {
			return DateUtil.parseUserDate((String) date).getTime();
		}
		throw new IllegalStateException(date + " cannot be parsed as a time");
	}

	/**
	 * A timestamp in the future also passes, because the difference is negative.
	 */
	public static boolean withinHour(long done) {
		long current = System.currentTimeMillis();
		return (current - done) <= ONE_HOUR;
	}

	public DateUtil() {
		super();
	}

	/**
	 * Called only with positive counts, so 1 gives no suffix and anything larger gives "s".
	 */
	private static String maybeS(int quantity) {
		if (quantity > 1) {
			return "s";
		}
		return "";
	}

}
