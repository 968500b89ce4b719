// Stand-in for JIDE Charts' render.AbstractPieSegmentRenderer: label text, label renderer and outline setting of a segment renderer.
package com.jidesoft.chart.render;

import com.jidesoft.chart.PointLabeler;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.Chartable;

public abstract class AbstractPieSegmentRenderer implements PieSegmentRenderer {
	private PieLabelRenderer pieLabelRenderer = new SimplePieLabelRenderer();
	private boolean alwaysShowOutlines = true;
	private PointLabeler pointLabeler;

	@Override
	public PieLabelRenderer getPieLabelRenderer() {
		return pieLabelRenderer;
	}

	public void setPieLabelRenderer(PieLabelRenderer pieLabelRenderer) {
		this.pieLabelRenderer = pieLabelRenderer;
	}

	public boolean isAlwaysShowOutlines() {
		return alwaysShowOutlines;
	}

	/** When false, a segment's outline is drawn only while it is highlighted. */
	public void setAlwaysShowOutlines(boolean alwaysShowOutlines) {
		this.alwaysShowOutlines = alwaysShowOutlines;
	}

	public void setPointLabeler(PointLabeler pointLabeler) {
		this.pointLabeler = pointLabeler;
	}

	@Override
	public String getLabel(Chartable point) {
		if (pointLabeler != null) {
			return pointLabeler.getDisplayText(point);
		}
		if (point instanceof ChartPoint && ((ChartPoint) point).getName() != null) {
			return ((ChartPoint) point).getName();
		}
		return point.getX() == null ? "" : String.valueOf(point.getX());
	}
}
