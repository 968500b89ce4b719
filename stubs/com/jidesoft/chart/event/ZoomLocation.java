// Stand-in for JIDE Charts' event.ZoomLocation: the fixed point of a wheel zoom.
package com.jidesoft.chart.event;

public enum ZoomLocation {
	MOUSE_CURSOR, CHART_CENTER
}
