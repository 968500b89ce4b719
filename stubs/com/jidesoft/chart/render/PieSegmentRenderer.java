// Stand-in for JIDE Charts' render.PieSegmentRenderer: draws pie segments and supplies their label text and label renderer.
package com.jidesoft.chart.render;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;

public interface PieSegmentRenderer {
	void renderSegment(Graphics2D g, Chart chart, ChartModel model, Chartable point, Arc2D segment, Color fill,
			Color outline, boolean highlighted);

	String getLabel(Chartable point);

	PieLabelRenderer getPieLabelRenderer();
}
