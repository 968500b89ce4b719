// Stand-in for JIDE's interval.ClosedInterval: [start, start + extent], ends included.
package com.jidesoft.interval;

public class ClosedInterval implements MutableInterval {
	private final double start;
	private final double extent;

	public ClosedInterval(double start, double extent) {
		this.start = start;
		this.extent = extent;
	}

	@Override
	public double getStart() {
		return start;
	}

	@Override
	public double getExtent() {
		return extent;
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
