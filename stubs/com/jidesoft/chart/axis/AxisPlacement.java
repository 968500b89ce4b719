// Stand-in for JIDE Charts' axis.AxisPlacement: where an axis is drawn (leading side, trailing side, or through zero).
package com.jidesoft.chart.axis;

public enum AxisPlacement {
	LEADING, TRAILING, FLOATING
}
