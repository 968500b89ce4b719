// Stand-in for JIDE TreeMap's label renderer type: paints the label inside a leaf tile.
package com.jidesoft.treemap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public interface TreeMapLabelRenderer {
	void paintLabel(Graphics2D g, TreeMapView<?> view, AbstractTreeMapNode node, Rectangle2D bounds, Color background);
}
