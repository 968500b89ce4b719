// Stand-in for JIDE Charts' event.PanListener.
package com.jidesoft.chart.event;

import java.util.EventListener;

public interface PanListener extends EventListener {
	void panChanged(PanEvent event);
}
