// Stand-in for JIDE Charts' axis.TickCalculator: computes the ticks of an axis for a range.
package com.jidesoft.chart.axis;

import com.jidesoft.range.Range;

public interface TickCalculator<T> {
	Tick[] calculateTicks(Range<T> range);
}
