// Stand-in for JIDE's interval.ClosedInterval: [start, start + extent], ends included.
package com.jidesoft.interval;

public class ClosedInterval extends AbstractInterval {
	public ClosedInterval(double start, double extent) {
		super(start, extent);
	}

	@Override
	public boolean contains(double value) {
		return value >= start && value <= start + extent;
	}

	@Override
	public String toString() {
		return "[" + start + ", " + getEnd() + "]";
	}
}
