// Stand-in for JIDE Charts' model.Highlight: a named key that selects a chart style for points.
package com.jidesoft.chart.model;

public class Highlight {
	private final String name;

	public Highlight(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "Highlight " + name;
	}
}
