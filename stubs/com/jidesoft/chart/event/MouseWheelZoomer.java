// Stand-in for JIDE Charts' event.MouseWheelZoomer: the mouse wheel narrows or widens the chart's axis ranges.
package com.jidesoft.chart.event;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.CategoryAxis;
import com.jidesoft.range.Range;

import java.awt.Point;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public class MouseWheelZoomer implements MouseWheelListener {
	private static final double STEP = 1.15;

	private final Chart chart;
	private boolean horizontalZoom;
	private boolean verticalZoom;
	private double maxXRangeSize = Double.MAX_VALUE;
	private double maxYRangeSize = Double.MAX_VALUE;
	private Range<?> xLimits;
	private Range<?> yLimits;
	private ZoomLocation zoomLocation = ZoomLocation.CHART_CENTER;
	private final List<ZoomListener> listeners = new ArrayList<>();

	public MouseWheelZoomer(Chart chart, boolean horizontalZoom, boolean verticalZoom) {
		this.chart = chart;
		this.horizontalZoom = horizontalZoom;
		this.verticalZoom = verticalZoom;
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		double rotation = e.getPreciseWheelRotation();
		if (rotation == 0) {
			return;
		}
		double factor = Math.pow(STEP, rotation);
		Point2D anchor = null;
		if (zoomLocation == ZoomLocation.MOUSE_CURSOR) {
			anchor = chart.calculateUserPoint(e.getPoint());
		}
		if (anchor == null) {
			anchor = chart.calculateUserPoint(new Point(chart.getXStart() + (chart.getWidth() - chart.getXStart()) / 2,
					chart.getYStart() / 2));
		}
		if (anchor == null) {
			return;
		}
		boolean changed = false;
		if (horizontalZoom) {
			changed |= zoom(chart.getXAxis(), anchor.getX(), factor, xLimits, maxXRangeSize);
		}
		if (verticalZoom) {
			changed |= zoom(chart.getYAxis(), anchor.getY(), factor, yLimits, maxYRangeSize);
		}
		if (changed) {
			ChartSelectionEvent event = new ChartSelectionEvent(chart, rotation > 0 ? ZoomDirection.OUT : ZoomDirection.IN);
			for (ZoomListener l : new ArrayList<>(listeners)) {
				l.zoomChanged(event);
			}
		}
	}

	private boolean zoom(Axis axis, double anchor, double factor, Range<?> limits, double maxSize) {
		if (axis == null || axis instanceof CategoryAxis || !Double.isFinite(anchor)) {
			return false;
		}
		Range<?> r = axis.getRange();
		double min = anchor - (anchor - r.minimum()) * factor;
		double max = anchor + (r.maximum() - anchor) * factor;
		if (max - min > maxSize) {
			double scale = maxSize / (max - min);
			min = anchor - (anchor - min) * scale;
			max = anchor + (max - anchor) * scale;
		}
		if (limits != null) {
			min = Math.max(min, limits.minimum());
			max = Math.min(max, limits.maximum());
		}
		if (!(max > min) || (min == r.minimum() && max == r.maximum())) {
			return false;
		}
		axis.setRange(axis.createRange(min, max), false, false);
		return true;
	}

	public void setHorizontalZoom(boolean horizontalZoom) {
		this.horizontalZoom = horizontalZoom;
	}

	public void setVerticalZoom(boolean verticalZoom) {
		this.verticalZoom = verticalZoom;
	}

	public void setMaxXRangeSize(double maxXRangeSize) {
		this.maxXRangeSize = maxXRangeSize;
	}

	public void setMaxYRangeSize(double maxYRangeSize) {
		this.maxYRangeSize = maxYRangeSize;
	}

	public void setXLimits(Range<?> xLimits) {
		this.xLimits = xLimits;
	}

	public void setYLimits(Range<?> yLimits) {
		this.yLimits = yLimits;
	}

	public void setZoomLocation(ZoomLocation zoomLocation) {
		this.zoomLocation = zoomLocation;
	}

	public void addZoomListener(ZoomListener l) {
		listeners.add(l);
	}
}
