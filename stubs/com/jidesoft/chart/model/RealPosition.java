// Stand-in for JIDE Charts' model.RealPosition: a Positionable holding one double.
package com.jidesoft.chart.model;

import com.jidesoft.range.Positionable;

public class RealPosition implements Positionable {
	private final double position;

	public RealPosition(double position) {
		this.position = position;
	}

	@Override
	public double position() {
		return position;
	}

	@Override
	public int compareTo(Positionable o) {
		return Double.compare(position, o.position());
	}

	@Override
	public String toString() {
		return String.valueOf(position);
	}
}
