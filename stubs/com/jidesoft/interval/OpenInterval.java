// Stand-in for JIDE's interval.OpenInterval: (start, start + extent), ends excluded.
package com.jidesoft.interval;

public class OpenInterval implements MutableInterval {
	private final double start;
	private final double extent;

	public OpenInterval(double start, double extent) {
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
		return value > start && value < start + extent;
	}

	@Override
	public String toString() {
		return "(" + start + ", " + getEnd() + ")";
	}
}
