// Stand-in for JIDE TreeMap's ToolTipTreeMapRenderer: draws a node's tool-tip content and tells its size (null: no tool-tip).
package com.jidesoft.treemap;

import java.awt.Graphics2D;
import java.awt.Rectangle;

public interface ToolTipTreeMapRenderer<N extends AbstractTreeMapNode> {
	Rectangle drawToolTip(Graphics2D g2, TreeMapView<N> view, TreeMapModel<N> model, N node, int width, int leftShift,
			int topShift);
}
