// Stand-in for JIDE Charts' BarResizePolicy: RESIZE_ON lets bars grow with the chart, RESIZE_OFF caps their width.
package com.jidesoft.chart;

public enum BarResizePolicy {
	RESIZE_ON, RESIZE_OFF
}
