// Stand-in for JIDE Charts' axis.Axis: a numeric axis with range, label, tick calculator and look, drawn by Chart.
package com.jidesoft.chart.axis;

import com.jidesoft.chart.annotation.AutoPositionedLabel;
import com.jidesoft.range.NumericRange;
import com.jidesoft.range.Range;

import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class Axis {
	private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
	private Range<?> range;
	private AutoPositionedLabel label;
	private boolean labelVisible = true;
	private boolean ticksVisible = true;
	private boolean visible = true;
	private TickCalculator<?> tickCalculator;
	private Font tickFont;
	private Color tickLabelColor = Color.darkGray;
	private Color axisColor = Color.gray;
	private double tickLabelRotation;
	private int tickLabelOffset = 2;
	private AxisPlacement placement = AxisPlacement.LEADING;

	public Axis() {
		this(new NumericRange(0, 1));
	}

	public Axis(NumericRange range) {
		this(range, new DefaultNumericTickCalculator());
	}

	public Axis(double min, double max) {
		this(new NumericRange(min, max));
	}

	protected Axis(Range<?> range, TickCalculator<?> tickCalculator) {
		this.range = range;
		this.tickCalculator = tickCalculator;
	}

	public AutoPositionedLabel getLabel() {
		return label;
	}

	public void setLabel(String text) {
		AutoPositionedLabel old = label;
		AutoPositionedLabel l = new AutoPositionedLabel(text, old == null ? null : old.getColor());
		if (old != null) {
			l.setFont(old.getFont());
		}
		setLabel(l);
	}

	public void setLabel(AutoPositionedLabel label) {
		AutoPositionedLabel old = this.label;
		this.label = label;
		changes.firePropertyChange("label", old, label);
	}

	public boolean isLabelVisible() {
		return labelVisible;
	}

	public void setLabelVisible(boolean labelVisible) {
		this.labelVisible = labelVisible;
		changes.firePropertyChange("labelVisible", !labelVisible, labelVisible);
	}

	public Font getTickFont() {
		return tickFont;
	}

	public void setTickFont(Font tickFont) {
		Font old = this.tickFont;
		this.tickFont = tickFont;
		changes.firePropertyChange("tickFont", old, tickFont);
	}

	public TickCalculator getTickCalculator() {
		return tickCalculator;
	}

	public void setTickCalculator(TickCalculator<?> tickCalculator) {
		Object old = this.tickCalculator;
		this.tickCalculator = tickCalculator;
		changes.firePropertyChange("tickCalculator", old, tickCalculator);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Tick[] getTicks() {
		if (tickCalculator == null || range == null) {
			return new Tick[0];
		}
		return ((TickCalculator) tickCalculator).calculateTicks(range);
	}

	public Color getTickLabelColor() {
		return tickLabelColor;
	}

	public void setTickLabelColor(Color tickLabelColor) {
		Color old = this.tickLabelColor;
		this.tickLabelColor = tickLabelColor;
		changes.firePropertyChange("tickLabelColor", old, tickLabelColor);
	}

	public double getTickLabelRotation() {
		return tickLabelRotation;
	}

	/** Rotation of the tick labels in radians. */
	public void setTickLabelRotation(double tickLabelRotation) {
		double old = this.tickLabelRotation;
		this.tickLabelRotation = tickLabelRotation;
		changes.firePropertyChange("tickLabelRotation", old, tickLabelRotation);
	}

	public int getTickLabelOffset() {
		return tickLabelOffset;
	}

	public void setTickLabelOffset(int tickLabelOffset) {
		int old = this.tickLabelOffset;
		this.tickLabelOffset = tickLabelOffset;
		changes.firePropertyChange("tickLabelOffset", old, tickLabelOffset);
	}

	public boolean isTicksVisible() {
		return ticksVisible;
	}

	public void setTicksVisible(boolean ticksVisible) {
		this.ticksVisible = ticksVisible;
		changes.firePropertyChange("ticksVisible", !ticksVisible, ticksVisible);
	}

	public Range<?> getRange() {
		return range;
	}

	/** The range currently shown, as a copy that later range changes leave alone. */
	public Range<?> getOutputRange() {
		return range == null ? null : createRange(range.minimum(), range.maximum());
	}

	public void setRange(double min, double max) {
		setRange(createRange(min, max), true, true);
	}

	public void setRange(Range<?> range, boolean updateOthers) {
		setRange(range, updateOthers, true);
	}

	/**
	 * Sets the range. updateOthers is false when a pan or zoom of the chart changes it, programmatic is false when a
	 * user gesture does.
	 */
	public void setRange(Range<?> range, boolean updateOthers, boolean programmatic) {
		if (range == null) {
			return;
		}
		Range<?> old = this.range;
		this.range = range;
		changes.firePropertyChange("range", old, range);
	}

	/** A range of this axis' kind from min to max. */
	public Range<?> createRange(double min, double max) {
		return new NumericRange(min, max);
	}

	public Color getAxisColor() {
		return axisColor;
	}

	public void setAxisColor(Color axisColor) {
		Color old = this.axisColor;
		this.axisColor = axisColor;
		changes.firePropertyChange("axisColor", old, axisColor);
	}

	public AxisPlacement getPlacement() {
		return placement;
	}

	public void setPlacement(AxisPlacement placement) {
		AxisPlacement old = this.placement;
		this.placement = placement;
		changes.firePropertyChange("placement", old, placement);
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		changes.firePropertyChange("visible", !visible, visible);
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		changes.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		changes.removePropertyChangeListener(l);
	}
}
