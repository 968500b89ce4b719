// Stand-in for JIDE Charts' style.ChartStyle: colour and visibility of a model's lines, points and bars.
package com.jidesoft.chart.style;

import java.awt.Color;

public class ChartStyle {
	private Color lineColor = Color.darkGray;
	private boolean linesVisible = true;
	private boolean pointsVisible;
	private boolean barsVisible;
	private double barWidthProportion = 0.7;
	private float lineWidth = 1.5f;
	private int pointSize = 6;

	public ChartStyle() {
	}

	public ChartStyle(Color color) {
		lineColor = color;
	}

	public ChartStyle(Color color, boolean pointsVisible, boolean linesVisible) {
		lineColor = color;
		this.pointsVisible = pointsVisible;
		this.linesVisible = linesVisible;
	}

	public Color getLineColor() {
		return lineColor;
	}

	public void setLineColor(Color lineColor) {
		this.lineColor = lineColor;
	}

	public boolean isLinesVisible() {
		return linesVisible;
	}

	public void setLinesVisible(boolean linesVisible) {
		this.linesVisible = linesVisible;
	}

	public boolean isPointsVisible() {
		return pointsVisible;
	}

	public void setPointsVisible(boolean pointsVisible) {
		this.pointsVisible = pointsVisible;
	}

	public boolean isBarsVisible() {
		return barsVisible;
	}

	public void setBarsVisible(boolean barsVisible) {
		this.barsVisible = barsVisible;
	}

	public double getBarWidthProportion() {
		return barWidthProportion;
	}

	public void setBarWidthProportion(double barWidthProportion) {
		this.barWidthProportion = barWidthProportion;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public int getPointSize() {
		return pointSize;
	}

	/** Hides lines, points and bars: points styled this way are not drawn. */
	public ChartStyle withNothing() {
		linesVisible = false;
		pointsVisible = false;
		barsVisible = false;
		return this;
	}
}
