// Stand-in for JIDE Charts' PointLabeler: the text shown for a point (used for pie segment labels).
package com.jidesoft.chart;

import com.jidesoft.chart.model.Chartable;

public interface PointLabeler {
	String getDisplayText(Chartable point);
}
