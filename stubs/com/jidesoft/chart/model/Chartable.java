// Stand-in for JIDE Charts' model.Chartable: a point with x and y positions and an optional highlight.
package com.jidesoft.chart.model;

import com.jidesoft.range.Positionable;

public interface Chartable {
	Positionable getX();

	Positionable getY();

	default Highlight getHighlight() {
		return null;
	}
}
