// Stand-in for JIDE Charts' axis.DefaultTimeTickCalculator: ticks at calendar boundaries (days to decades), labelled by a DateFormat.
package com.jidesoft.chart.axis;

import com.jidesoft.range.Range;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DefaultTimeTickCalculator implements TickCalculator<Date> {
	private static final long DAY = 24L * 3600 * 1000;
	private static final int MAX_TICKS = 8;

	/** calendar field, amount, approximate length in days */
	private static final int[][] UNITS = { { Calendar.DAY_OF_MONTH, 1, 1 }, { Calendar.DAY_OF_MONTH, 2, 2 },
			{ Calendar.WEEK_OF_YEAR, 1, 7 }, { Calendar.WEEK_OF_YEAR, 2, 14 }, { Calendar.MONTH, 1, 30 },
			{ Calendar.MONTH, 2, 61 }, { Calendar.MONTH, 3, 91 }, { Calendar.MONTH, 6, 182 },
			{ Calendar.YEAR, 1, 365 }, { Calendar.YEAR, 2, 730 }, { Calendar.YEAR, 5, 1826 },
			{ Calendar.YEAR, 10, 3652 }, { Calendar.YEAR, 20, 7305 }, { Calendar.YEAR, 50, 18262 } };

	private DateFormat dateFormat;

	public DateFormat getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(DateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	@Override
	public Tick[] calculateTicks(Range<Date> range) {
		long min = (long) range.minimum();
		long max = (long) range.maximum();
		if (max <= min) {
			return new Tick[] { new Tick(min, format(new Date(min), Calendar.DAY_OF_MONTH)) };
		}
		int[] unit = UNITS[UNITS.length - 1];
		for (int[] u : UNITS) {
			if ((max - min) / (u[2] * DAY) <= MAX_TICKS) {
				unit = u;
				break;
			}
		}
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(min);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (unit[0] == Calendar.WEEK_OF_YEAR) {
			c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		} else if (unit[0] == Calendar.MONTH) {
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.set(Calendar.MONTH, c.get(Calendar.MONTH) / unit[1] * unit[1]);
		} else if (unit[0] == Calendar.YEAR) {
			c.set(Calendar.DAY_OF_YEAR, 1);
			c.set(Calendar.YEAR, c.get(Calendar.YEAR) / unit[1] * unit[1]);
		}
		while (c.getTimeInMillis() < min) {
			c.add(unit[0], unit[1]);
		}
		List<Tick> ticks = new ArrayList<>();
		while (c.getTimeInMillis() <= max) {
			ticks.add(new Tick(c.getTimeInMillis(), format(c.getTime(), unit[0])));
			c.add(unit[0], unit[1]);
		}
		return ticks.toArray(new Tick[0]);
	}

	private String format(Date date, int field) {
		DateFormat f = dateFormat;
		if (f == null) {
			if (field == Calendar.YEAR) {
				f = new SimpleDateFormat("yyyy");
			} else if (field == Calendar.MONTH) {
				f = new SimpleDateFormat("MMM yyyy");
			} else {
				f = new SimpleDateFormat("MMM d");
			}
		}
		return f.format(date);
	}
}
