package com.macrofocus.treemap;

import com.jidesoft.treemap.SquarifiedAlgorithm;
import com.jidesoft.treemap.TreeMap;
import com.jidesoft.treemap.TreeMapAlgorithm;

import eye.swing.treemap.TickerMapView;

import java.awt.Font;
import java.awt.geom.Rectangle2D;

/**
 * Squarified layout for the ticker map that first raises small (or missing) sizes, so that every ticker gets a tile
 * big enough to see, hover and click.
 */
public class TickerMapAlgorithmWithSizeAdjust implements TreeMapAlgorithm {
	/** at most this share of a rectangle goes to raising small tiles */
	private static final double MAX_RAISED_SHARE = 0.5;

	/** the map this layout serves */
	private final TickerMapView view;
	private final TreeMap treeMap;
	private final SquarifiedAlgorithm squarified = new SquarifiedAlgorithm();

	public TickerMapAlgorithmWithSizeAdjust(TickerMapView view, TreeMap treeMap) {
		this.view = view;
		this.treeMap = treeMap;
	}

	@Override
	public Rectangle2D[] layout(double[] sizes, Rectangle2D bounds) {
		int n = sizes.length;
		double area = bounds.getWidth() * bounds.getHeight();
		if (n == 0 || area <= 0) {
			return squarified.layout(sizes, bounds);
		}
		double total = 0;
		for (double s : sizes) {
			total += Math.max(0, s);
		}
		// smallest tile: room for a short label in the map's font
		Font font = treeMap.getFont();
		double minSide = (font == null ? 12 : font.getSize2D()) * 1.5;
		double minShare = Math.min(minSide * minSide / area, MAX_RAISED_SHARE / n);
		double[] adjusted = new double[n];
		for (int i = 0; i < n; i++) {
			double share = total > 0 ? Math.max(0, sizes[i]) / total : 1.0 / n;
			adjusted[i] = Math.max(share, minShare);
		}
		return squarified.layout(adjusted, bounds);
	}
}
