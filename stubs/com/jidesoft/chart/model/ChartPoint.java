// Stand-in for JIDE Charts' model.ChartPoint: a settable Chartable with a name and highlight.
package com.jidesoft.chart.model;

import com.jidesoft.range.Positionable;

public class ChartPoint implements Chartable {
	private Positionable x;
	private Positionable y;
	private String name;
	private Highlight highlight;

	public ChartPoint() {
	}

	public ChartPoint(Positionable x, Positionable y) {
		this.x = x;
		this.y = y;
	}

	public ChartPoint(double x, double y) {
		this(new RealPosition(x), new RealPosition(y));
	}

	@Override
	public Positionable getX() {
		return x;
	}

	public void setX(Positionable x) {
		this.x = x;
	}

	@Override
	public Positionable getY() {
		return y;
	}

	public void setY(Positionable y) {
		this.y = y;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Highlight getHighlight() {
		return highlight;
	}

	public void setHighlight(Highlight highlight) {
		this.highlight = highlight;
	}

	@Override
	public String toString() {
		return (name == null ? "" : name + " ") + "(" + (x == null ? null : x.position()) + ", "
				+ (y == null ? null : y.position()) + ")";
	}
}
