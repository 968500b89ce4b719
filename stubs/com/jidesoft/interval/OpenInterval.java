// Stand-in for JIDE's interval.OpenInterval: (start, start + extent), ends excluded.
package com.jidesoft.interval;

public class OpenInterval extends AbstractInterval {
	public OpenInterval(double start, double extent) {
		super(start, extent);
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
