// Stand-in for JIDE Charts' event.PanEvent: tells pan listeners that a chart was dragged.
package com.jidesoft.chart.event;

import java.util.EventObject;

public class PanEvent extends EventObject {
	public PanEvent(Object source) {
		super(source);
	}
}
