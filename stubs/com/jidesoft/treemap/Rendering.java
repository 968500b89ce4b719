// Stand-in for JIDE TreeMap's Rendering: how a tile is filled with its colour.
package com.jidesoft.treemap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public interface Rendering {
	/** ambient: share of light that is not directional (1 = flat); lightX: 0..1 position of the light across the tile. */
	void fill(Graphics2D g, Rectangle2D tile, Color color, double ambient, double lightX);
}
