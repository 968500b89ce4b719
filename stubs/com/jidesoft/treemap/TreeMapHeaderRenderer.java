// Stand-in for JIDE TreeMap's TreeMapHeaderRenderer: paints the header strip of a group.
package com.jidesoft.treemap;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public interface TreeMapHeaderRenderer {
	void paintHeader(Graphics2D g, TreeMapView<?> view, AbstractTreeMapNode node, Rectangle2D bounds, Font font,
			Color foreground);
}
