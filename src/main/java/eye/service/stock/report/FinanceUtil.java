/*
 * Holds static finance helpers for two jobs: converting between annual, monthly and daily growth
 * rates and averaging treasury factors, and deciding whether the US stock market is open. The
 * treasury series is fetched once through HttpConnectionService and cached in usTreasury, newest
 * row first, for the averaging and interest methods. Market checks convert each Date to US/Eastern
 * time and test it against weekends and a holiday list that is built lazily on the first holiday
 * check.
 */
package eye.service.stock.report;

import eye.service.ServiceUtil;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.HttpConnectionService;
import eye.util.DateUtil;
import eye.util.EyeMap;
import eye.util.FileUtil;
import eye.util.UserException;
import eye.util.charactoristic.GeoRange;
import eye.util.collection.ArrayUtil;
import eye.util.logging.Log;

import java.io.File;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.math3.stat.descriptive.moment.GeometricMean;
import org.apache.commons.math3.stat.descriptive.moment.Mean;

public class FinanceUtil {

	private static boolean TREASURY_DEBUG = false;
	/**
	 * Exponents used by convertFromAnnual for a 12-month, 365-day and 252-trading-day year.
	 */
	private static double monthPow = 1.0 / 12;
	private static double dayPow = 1.0 / 365;
	private static double tradePow = 1.0 / 252;

	/**
	 * Package-visible cache, so code in this package can assign it beforehand and skip the remote
	 * fetch in ensureTreasury.
	 */
	static EyeTable usTreasury;

	private static List<Date> HOLIDAYS; 

	/**
	 * When non-null, only isMarketOpen uses it; isMarketDay and the hours checks ignore it.
	 */
	public static Boolean MARKET_OVERRIDE;// allows unit test to override.

	/**
	 * converts a growth factor over the given span into an annual factor (value^(1/years)). Note this uses Math.pow direct
	 * since this function is not in decimal form.
	 * 
	 * @param start
	 * @param end
	 * @param value
	 * @return
	 */
	public static @GeoRange double adjustToAnnual(Date start, Date end, @GeoRange double value) {
		if (Double.isNaN(value))
			return value;

		// For a value of 1.21 over two years, this gives 1.21^(1/2) = 1.1.
		double fraction = DateUtil.numYears(start, end);
		return Math.pow(value, 1 / fraction);
	}

	/**
	 * converts an annual rate to daily rate. Note daily rate does NOT have to be integrer. A daily rate of 1%/360 is often used in
	 * finance.
	 */
	public static double annualToDailyRate(double annualRate) {
		return convertFromAnnual(annualRate, dayPow);
	}

	public static double annualToMonthRate(double annualRate) {
		return convertFromAnnual(annualRate, monthPow);
	}

	public static double annualToTradingDayRate(double annualRate) {
		return convertFromAnnual(annualRate, tradePow);
	}

	/**
	 * For an empty list, Commons Math returns NaN.
	 */
	public static double calcArithAverage(List<Double> yVals) {
		double[] array = ArrayUtil.toDoubleArray(yVals);
		return new Mean().evaluate(array);
	}

	/**
	 * geometric mean of the monthly treasury factors from end back to start.
	 */
	public static @GeoRange double calcAvgRiskFreeRateMonthly(Date start, Date end) {
		EyeTable usTreasury = ensureTreasury();
		// Rows are newest first, so raising the index walks back in time from end.
		int index = usTreasury.findDateDecendingOrder(end, 0);
		double step = 1;
		double value = 1;
		// step always equals the number of rows multiplied so far, so the root below is that
		// count. The first row dated before start is still multiplied in before the loop stops.
		do {
			value = value * usTreasury.getDouble(index, 2); // it's geometric mean
			Date next = DateUtil.toDate(usTreasury.get(index, 0));
			if (next.before(start)) {
				value = Math.pow(value, 1 / step);
				return value;
			}
			index++;

			step++;
		} while (true);
	}

	public static @GeoRange double calcAvgRiskFreeRateMonthlyArithmatic(Date start, Date end) {
		EyeTable usTreasury = ensureTreasury();
		int index = usTreasury.findDateDecendingOrder(end, 0);
		double step = 0;
		double value = 0;
		// Unlike the geometric version, the date is checked on the row after the one just added,
		// so a row dated before start is never summed. The result is a mean of factors near 1, not
		// a percent.
		do {
			value = value + usTreasury.getDouble(index, 2); // it's arithmitc
			// mean
			step++;
			index++;
			Date next = DateUtil.toDate(usTreasury.get(index, 0));
			if (next.before(start)) {
				value = value / step;
				return value;
			}

		} while (true);
	}

	public static double calcGeoAverage(List<Double> yVals) {
		double[] array = ArrayUtil.toDoubleArray(yVals);
		return new GeometricMean().evaluate(array);
	}

	public static @GeoRange double calcInterest(Date before, Date after) {
		EyeTable table = ensureTreasury();
		int firstIndex = table.findDateDecendingOrder(after, 0);
		double value = 1;
		// Multiplies the daily factors from after back to before, both inclusive. It stops at the
		// first older row or at the end of the table.
		for (int i = firstIndex; i < table.getRowCount(); i++) {
			Date next = table.getDate(i, 0);
			if (next.before(before)) {
				break;
			}

			double interest = table.getDouble(i, 1);
			value *= interest;
		}
		assert value >= 0;
		return value;
	}

	public static double calcSharesFromValue(double requestedValue, double avgSharePrice) {
		if (requestedValue > 0) {
			return requestedValue / avgSharePrice;
		} else {
			return (requestedValue) / avgSharePrice;
		}
	}

	/**
	 * A factor of 1.05 gives 5.0.
	 */
	public static @GeoRange double convertGeoToPercent(double val) {
		return (val - 1) * 100;
	}

	/**
	 * converts a daily discount rate to annual.
	 */
	public static double dailyToAnnualRate(double dailyRate) {
		// Uses a 365-day year, so it does not undo annualToTradingDayRate, which uses 252 days.
		return convertToAnnual(dailyRate, 365);
	}

	public static EyeTable ensureTreasury() {
		if (usTreasury == null) {
			// need to extract US treasury record
			EyeMap<String> map = new EyeMap<>();
			map.put("key", "Fred_Retro_DGS1");
			// The env check runs only when nothing is cached yet.
			if (!ServiceUtil.hasEnv()) {
				throw new UserException("You must have a valid  env to get treasury date . Otherwise call FinanceUtilClass.extractTreasury before you begin to get a out-of-date answer", false);
			}
			EyeRecord r = HttpConnectionService.get().get("CustomPropControl/retrieve", map);
			EyeTable raw = (EyeTable) r.require("table");
			// now convert into a daily rate
			// find the last date, and go
			// down.
			usTreasury = new EyeTable();
			usTreasury.setName("daily-rate");
			usTreasury.addColumnNames("date", "daily", "monthly");
			usTreasury.addColumnTypes(EyeType.Date, EyeType.Float, EyeType.Float);
			// The raw rows are walked from last to first, so the cached table is in the reverse of
			// the raw order. Each percent rate becomes a factor: a yearly 5 gives a daily factor
			// of about 1.0001936 and a monthly factor of about 1.004074.
			for (int i = raw.size() - 1; i >= 0; i--) {
				Date d = raw.getDate(i, 0);
				double yearlyValue = raw.getDouble(i, 1);
				// convert yearly to be daily
				double dailyValue = annualToTradingDayRate(yearlyValue);
				double monthlyValue = annualToMonthRate(yearlyValue);
				usTreasury.addRow(d, dailyValue / 100 + 1, monthlyValue / 100 + 1);
			}
		}
		// This runs on every call, not only after a fresh fetch.
		if (TREASURY_DEBUG) {
			Log.info("Saving new version of treasury for testing");
			FileUtil.save(new File("./test/eye/service/stock/report/treasury.yyml"), usTreasury.toYaml());
		}
		return usTreasury;
	}

	public static Date getNextMarketOpenDate() {
		return getNextMarketOpenDate(new Date());
	}

	public static Date getNextMarketOpenDate(Date from) {
		// At 16:00 Eastern or later, the search starts on the next day. For example, Friday at
		// 17:00 moves to Saturday, and the loop then skips to Monday unless that day is a holiday.
		if (isAfterMarketHours(from))
			from = DateUtil.addDays(from, 1); // assume tommorow.
		// makePure's return value is ignored, so it is relied on to change from itself.
		DateUtil.makePure(from); // set time to 0.
		while (!isMarketDay(from))
			from = DateUtil.addDays(from, 1);
		return from;
	}

	public static boolean isAfterMarketHours() {
		return isAfterMarketHours(new Date());
	}

	public static boolean isAfterMarketHours(Date date) {
		ZonedDateTime marketTime = convertToEastern(date);
		int hour = marketTime.getHour();
		// don't bother with minute.
		return hour >= 16;
	}

	public static boolean isBeforeMarketHours() {
		return isBeforeMarketHours(new Date());
	}

	public static boolean isBeforeMarketHours(Date date) {
		ZonedDateTime marketTime = convertToEastern(date);
		int hour = marketTime.getHour();
		int minute = marketTime.getMinute();
		return hour < 9 || (hour == 9 && minute < 30);
	}

	public static boolean isMarketDay(Date date) {
		// This truncates the caller's Date object. Truncation is needed because isHoliday compares
		// whole Date values.
		DateUtil.makePure(date);
		if (DateUtil.isWeekend(date) || isHoliday(date))
			return false;
		return true;
	}

	public static boolean isMarketOpen() {
		return isMarketOpen(new Date());
	}

	public static boolean isMarketOpen(Date date) {
		if (MARKET_OVERRIDE != null)
			return MARKET_OVERRIDE;
		// Hour and minute are read before isMarketDay truncates the date. Reversing the order
		// would always see midnight.
		ZonedDateTime marketTime = convertToEastern(date);
		int hour = marketTime.getHour();
		int minute = marketTime.getMinute();
		// Open from 9:30 through exactly 16:00, inclusive at both ends.
		boolean hours =
				(hour > 9 || (hour == 9 && minute >= 30)) && (hour < 16 || (hour == 16 && minute == 0));
		return hours && isMarketDay(date);
	}


	public static double monthlyToAnnualRate(double value) {
		return convertToAnnual(value, 12);
	}

	/**
	 * Removes the zero values, but only when more than half of the values are zero.
	 */
	public static double[] removeZerosIfMoreThenHalf(double[] array) {
		double[] compacted = array.clone();
		int j = 0;
		for (int i = 0; i < array.length; i++) {
			if (array[i] != 0) {
				compacted[j++] = array[i];
			}
		}
		// Compacts only when fewer than half the entries are nonzero. [0,0,3] gives j=1, 2<3, so
		// it returns [3]. [0,3] gives 2<2, which is false, so the original array itself is
		// returned.
		if (j * 2 < array.length) {
			// size has shrunk by more than 1/2
			double[] newArray = new double[j];
			System.arraycopy(compacted, 0, newArray, 0, j);
			return newArray;
		} else {
			return array;

		}
	}

	private static void addHolidays(String...holidays) {
		for (String holiday: holidays) {
			Date parsed = DateUtil.parseUserDate(holiday);
			DateUtil.makePure(parsed);
			HOLIDAYS.add(parsed);
		}
	}

	private static double convertFromAnnual(double annualRate, double pow) {
		double rate;
		annualRate = annualRate / 100;
		double base = 1 + annualRate; // we want to multiply out, and correct
		// by
		// time span.
		rate = Math.pow(base, pow) - 1;
		rate = rate * 100;
		return rate;
	}

	private static double convertToAnnual(double originalRate, double pow) {
		originalRate = originalRate / 100;
		return (Math.pow(originalRate + 1, pow) - 1) * 100;
	}

	private static ZonedDateTime convertToEastern(Date date) {
		ZoneId z = ZoneId.of("US/Eastern");
		// The US/Eastern zone applies daylight saving, so the hour checks follow local market time
		// all year.
		return date.toInstant().atZone(z);
	}

	private static boolean isHoliday(Date date) {
		// The list is filled once, on the first call. The year assert is checked only then, and
		// only when assertions are enabled.
		if (HOLIDAYS == null) {
			HOLIDAYS = new ArrayList<>();
			int year = date.getYear() + 1900; // offset 
			assert year < 2026:" you should add 2026 holidays because it's now " + year;
			
			addHolidays(
					"Sept 7, 2020", 
					"Nov 26, 2020",
					"Dec 25, 2020",

					"January 1, 2021",
					"January 18, 2021", "February 15, 2021",
					"April 2,2021", // Good Friday
					"May 31,2021", "July 5, 2021", "September 6,2021",
					"November 25,2021", "December 24, 2021", 

					"January 17,2022", "February 21,2022",
					"February 21, 2022", "April 15,2022" // Good Friday
					, "May 30,2022", "July 4,2022", "September 5, 2022",
					"November 24,2022", "December 26,2022", 
					
					"January 1, 2023",// Sunday
					"January 2, 2023",
					"January 16, 2023", "February 20, 2023", "April 7, 2023", // Good Friday
					"May 29, 2023",
					"June 19, 2023", "July 4, 2023", "September 4, 2023",
					"November 23, 2023",
					"December 25, 2023", 
					
					"January 1,2024",   // Monday!
					"January 15,2024",
					"February 19,2024",
					"March 29,2024", // Good Friday 
					"May 27,2024",
					"June 19,2024",
					"July 4,2024", // Thursday
					"September 2,2024",
					"November 28, 2024", 
					"December 25, 2024", 
					
					"January 1, 2025", // Wednesday
					"January 9, 2025", // national day of mourning
					"January 20, 2025", 
					"February 17, 2025",  
					"April 18, 2025", // Good Friday
					"May 26,2025",
					"June 19,2025",
					"July 4, 2025", 
					"September 1, 2025", 
					"November 27, 2025", 
					"December 25, 2025");
		}
		// List.contains uses Date.equals, which compares to the millisecond, so only dates
		// truncated the same way as the parsed holidays can match.
		return HOLIDAYS.contains(date);
	}
}
