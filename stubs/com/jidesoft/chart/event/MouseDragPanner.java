// Stand-in for JIDE Charts' event.MouseDragPanner: dragging the mouse shifts the chart's x and/or y axis ranges.
package com.jidesoft.chart.event;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.CategoryAxis;
import com.jidesoft.range.Range;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public class MouseDragPanner extends MouseAdapter {
	private final Chart chart;
	private boolean horizontalPan;
	private boolean verticalPan;
	private boolean continuous;
	private Range<?> xLimits;
	private Range<?> yLimits;
	private final List<PanListener> listeners = new ArrayList<>();
	private Point last;
	private boolean moved;

	public MouseDragPanner(Chart chart, boolean horizontalPan, boolean verticalPan) {
		this.chart = chart;
		this.horizontalPan = horizontalPan;
		this.verticalPan = verticalPan;
	}

	/** When continuous, listeners hear of every drag step; otherwise only of the finished drag. */
	public void setContinuous(boolean continuous) {
		this.continuous = continuous;
	}

	public void setHorizontalPan(boolean horizontalPan) {
		this.horizontalPan = horizontalPan;
	}

	public void setVerticalPan(boolean verticalPan) {
		this.verticalPan = verticalPan;
	}

	public void setXLimits(Range<?> xLimits) {
		this.xLimits = xLimits;
	}

	public void setYLimits(Range<?> yLimits) {
		this.yLimits = yLimits;
	}

	public void addPanListener(PanListener l) {
		listeners.add(l);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (SwingUtilities.isLeftMouseButton(e)) {
			last = e.getPoint();
			moved = false;
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (last == null) {
			return;
		}
		Point2D from = chart.calculateUserPoint(last);
		Point2D to = chart.calculateUserPoint(e.getPoint());
		last = e.getPoint();
		if (from == null || to == null) {
			return;
		}
		boolean changed = false;
		if (horizontalPan) {
			changed |= shift(chart.getXAxis(), from.getX() - to.getX(), xLimits);
		}
		if (verticalPan) {
			changed |= shift(chart.getYAxis(), from.getY() - to.getY(), yLimits);
		}
		if (changed) {
			moved = true;
			if (continuous) {
				firePan();
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (last != null && moved && !continuous) {
			firePan();
		}
		last = null;
	}

	private boolean shift(Axis axis, double delta, Range<?> limits) {
		if (axis == null || axis instanceof CategoryAxis || delta == 0 || !Double.isFinite(delta)) {
			return false;
		}
		Range<?> r = axis.getRange();
		double min = r.minimum() + delta;
		double max = r.maximum() + delta;
		if (limits != null) {
			if (min < limits.minimum()) {
				max += limits.minimum() - min;
				min = limits.minimum();
			}
			if (max > limits.maximum()) {
				min = Math.max(limits.minimum(), min - (max - limits.maximum()));
				max = limits.maximum();
			}
		}
		if (min == r.minimum() && max == r.maximum()) {
			return false;
		}
		axis.setRange(axis.createRange(min, max), false, false);
		return true;
	}

	private void firePan() {
		PanEvent event = new PanEvent(chart);
		for (PanListener l : new ArrayList<>(listeners)) {
			l.panChanged(event);
		}
	}
}
