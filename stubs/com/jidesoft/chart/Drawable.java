// Stand-in for JIDE Charts' Drawable: extra content a Chart paints inside its plot area under the models.
package com.jidesoft.chart;

import java.awt.Graphics;

public interface Drawable {
	void draw(Graphics g);
}
