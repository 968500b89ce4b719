// Stand-in base of the interval stand-ins: a start and an extent, the ends left to the subclass.
package com.jidesoft.interval;

public abstract class AbstractInterval implements MutableInterval {
	protected final double start;
	protected final double extent;

	protected AbstractInterval(double start, double extent) {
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
}
