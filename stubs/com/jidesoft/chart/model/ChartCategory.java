// Stand-in for JIDE Charts' model.ChartCategory: an oss Category that carries a Highlight for its points.
package com.jidesoft.chart.model;

import com.jidesoft.range.Category;

public class ChartCategory<T> extends Category<T> {
	private Highlight highlight;

	public ChartCategory(T value) {
		super(value);
	}

	public ChartCategory(T value, Highlight highlight) {
		super(value);
		this.highlight = highlight;
	}

	public Highlight getHighlight() {
		return highlight;
	}

	public void setHighlight(Highlight highlight) {
		this.highlight = highlight;
	}
}
