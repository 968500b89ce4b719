// Stand-in for JIDE Charts' model.ChartModel: a named, indexed series of points.
package com.jidesoft.chart.model;

public interface ChartModel {
	String getName();

	Chartable getPoint(int index);

	int getPointCount();
}
