// Stand-in for JIDE Charts' event.ZoomDirection: whether a zoom went in or out.
package com.jidesoft.chart.event;

public enum ZoomDirection {
	IN, OUT
}
