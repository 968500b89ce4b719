// Stand-in for JIDE Charts' axis.TimeAxis: an axis over a TimeRange (milliseconds) with calendar ticks.
package com.jidesoft.chart.axis;

import com.jidesoft.range.Range;
import com.jidesoft.range.TimeRange;

public class TimeAxis extends Axis {

	public TimeAxis(TimeRange range) {
		super(range, new DefaultTimeTickCalculator());
	}

	public void setRange(long from, long to) {
		setRange(new TimeRange(from, to), true, true);
	}

	@Override
	public Range<?> createRange(double min, double max) {
		return new TimeRange((long) min, (long) max);
	}
}
