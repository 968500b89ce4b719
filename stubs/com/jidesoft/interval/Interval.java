// Stand-in for JIDE's interval.Interval: a numeric interval given by its start and extent.
package com.jidesoft.interval;

public interface Interval {
	double getStart();

	double getExtent();

	default double getEnd() {
		return getStart() + getExtent();
	}

	boolean contains(double value);
}
