// Stand-in for JIDE Charts' event.ChartSelectionEvent: tells zoom listeners that a chart's visible range changed.
package com.jidesoft.chart.event;

import java.util.EventObject;

public class ChartSelectionEvent extends EventObject {
	private final ZoomDirection direction;

	public ChartSelectionEvent(Object source, ZoomDirection direction) {
		super(source);
		this.direction = direction;
	}

	public ZoomDirection getDirection() {
		return direction;
	}
}
