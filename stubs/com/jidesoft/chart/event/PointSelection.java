// Stand-in for JIDE Charts' event.PointSelection: a selected point of a model and its index.
package com.jidesoft.chart.event;

import com.jidesoft.chart.model.Chartable;

public class PointSelection {
	private int index = -1;
	private Chartable selected;

	public PointSelection() {
	}

	public PointSelection(Chartable selected, int index) {
		this.selected = selected;
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public Chartable getSelected() {
		return selected;
	}

	public void setSelected(Chartable selected) {
		this.selected = selected;
	}
}
