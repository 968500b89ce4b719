// Stand-in for JIDE Charts' ChartType: draw models on x/y axes, or as a pie.
package com.jidesoft.chart;

public enum ChartType {
	XY, PIE
}
