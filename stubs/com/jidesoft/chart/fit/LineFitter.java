// Stand-in for JIDE Charts' fit.LineFitter: samples a Polynomial over an x range into a chart model.
package com.jidesoft.chart.fit;

import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.range.Range;

public class LineFitter {
	private static final LineFitter INSTANCE = new LineFitter();

	public static LineFitter getInstance() {
		return INSTANCE;
	}

	/** A model of numberOfPoints points of f, evenly spaced from the start to the end of xRange. */
	public ChartModel createModel(Polynomial f, Range<?> xRange, int numberOfPoints) {
		DefaultChartModel model = new DefaultChartModel("Fitted line");
		int n = Math.max(2, numberOfPoints);
		double min = xRange.minimum();
		double max = xRange.maximum();
		for (int i = 0; i < n; i++) {
			double x = min + (max - min) * i / (n - 1);
			model.addPoint(new ChartPoint(x, f.eval(x)));
		}
		return model;
	}
}
