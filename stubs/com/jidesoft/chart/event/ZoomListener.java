// Stand-in for JIDE Charts' event.ZoomListener.
package com.jidesoft.chart.event;

import java.util.EventListener;

public interface ZoomListener extends EventListener {
	void zoomChanged(ChartSelectionEvent event);
}
