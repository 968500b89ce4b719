/*
 * Paints opaque panels with a GradientPaint that runs from the top color at y = 0 down to the
 * bottom color at the panel's height. The paint is cached and rebuilt only when a color changes or
 * the height differs from the last one.
 */
package eye.swing;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicPanelUI;

/**
 * Paints a panel with a vertical gradient from the top color to the bottom color.
 */
public class GradientPanelUI extends BasicPanelUI {

	private Color topColor;
	private Color bottomColor;
	/**
	 * Starts at -1 so that the constructor's setHeight call always builds the first gradient.
	 */
	private int height = -1;
	/** the paint for the last height set */
	public Paint gradient;

	public GradientPanelUI(Color top, Color bottom) {
		this.topColor = top;
		this.bottomColor = bottom;
		setHeight(Sizes.scale(20));
	}

	/**
	 * The copy starts from the default scaled height, not from this instance's current height.
	 */
	public GradientPanelUI copy() {
		return new GradientPanelUI(topColor, bottomColor);
	}

	public Color getBottomColor() {
		return bottomColor;
	}

	public Color getTopColor() {
		return topColor;
	}

	public void setBottomColor(Color bottomColor) {
		this.bottomColor = bottomColor;
		updateGradient();
	}

	public void setHeight(int height) {
		if (height != this.height) {
			this.height = height;
			updateGradient();
		}
	}

	public void setTopColor(Color topColor) {
		this.topColor = topColor;
		updateGradient();
	}

	@Override
	public void update(Graphics g, JComponent c) {
		if (c.isOpaque()) {
			// The gradient is fitted to the component's height on each paint and is only rebuilt
			// when that height changed.
			setHeight(c.getHeight());
			Graphics2D g2 = (Graphics2D) g;
			Paint old = g2.getPaint();
			g2.setPaint(gradient);
			g2.fillRect(0, 0, c.getWidth(), c.getHeight());
			g2.setPaint(old);
		}
		// Children and the rest of the panel are painted whether or not the gradient fill ran.
		paint(g, c);
	}

	private void updateGradient() {
		Color top = topColor == null ? Color.white : topColor;
		// A null top color falls back to white, and a null bottom color to the top color, which
		// gives a solid fill. A height of 0 still puts the end point at (0,1).
		Color bottom = bottomColor == null ? top : bottomColor;
		gradient = new GradientPaint(0, 0, top, 0, Math.max(1, height), bottom);
	}

}
