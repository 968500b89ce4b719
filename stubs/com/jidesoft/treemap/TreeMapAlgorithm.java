// Stand-in for JIDE TreeMap's layout algorithm type: splits a rectangle into one tile per size, areas in proportion.
package com.jidesoft.treemap;

import java.awt.geom.Rectangle2D;

public interface TreeMapAlgorithm {
	/** One rectangle per size, in the same order, tiling bounds. */
	Rectangle2D[] layout(double[] sizes, Rectangle2D bounds);
}
