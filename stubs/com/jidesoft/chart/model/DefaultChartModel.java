// Stand-in for JIDE Charts' model.DefaultChartModel: a chart model holding a list of points.
package com.jidesoft.chart.model;

import java.util.ArrayList;
import java.util.List;

public class DefaultChartModel implements ChartModel {
	private final String name;
	private final List<Chartable> points = new ArrayList<>();

	public DefaultChartModel() {
		this("");
	}

	public DefaultChartModel(String name) {
		this.name = name;
	}

	public void addPoint(Chartable point) {
		points.add(point);
	}

	public void clearPoints() {
		points.clear();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Chartable getPoint(int index) {
		return points.get(index);
	}

	@Override
	public int getPointCount() {
		return points.size();
	}

	@Override
	public String toString() {
		return name;
	}
}
