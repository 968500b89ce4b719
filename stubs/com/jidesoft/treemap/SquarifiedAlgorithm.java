// Stand-in for JIDE TreeMap's squarified layout: rows of tiles along the shorter side, each row kept as square as possible.
package com.jidesoft.treemap;

import java.awt.geom.Rectangle2D;

public class SquarifiedAlgorithm implements TreeMapAlgorithm {

	@Override
	public Rectangle2D[] layout(double[] sizes, Rectangle2D bounds) {
		int n = sizes.length;
		Rectangle2D[] out = new Rectangle2D[n];
		double total = 0;
		for (double s : sizes) {
			total += Math.max(0, s);
		}
		double x = bounds.getX();
		double y = bounds.getY();
		double w = Math.max(0, bounds.getWidth());
		double h = Math.max(0, bounds.getHeight());
		if (total <= 0 || w == 0 || h == 0) {
			for (int i = 0; i < n; i++) {
				out[i] = new Rectangle2D.Double(x, y, 0, 0);
			}
			return out;
		}
		double scale = w * h / total;
		int i = 0;
		while (i < n) {
			double side = Math.min(w, h);
			int end = i;
			double rowSum = 0;
			double worst = Double.MAX_VALUE;
			while (end < n) {
				double a = Math.max(0, sizes[end]) * scale;
				double candidate = worst(sizes, i, end, rowSum + a, side, scale);
				if (end > i && candidate > worst) {
					break;
				}
				rowSum += a;
				worst = candidate;
				end++;
			}
			double thickness = rowSum / side;
			double offset = 0;
			for (int k = i; k < end; k++) {
				double length = rowSum == 0 ? 0 : Math.max(0, sizes[k]) * scale / thickness;
				out[k] = w >= h ? new Rectangle2D.Double(x, y + offset, thickness, length)
						: new Rectangle2D.Double(x + offset, y, length, thickness);
				offset += length;
			}
			if (w >= h) {
				x += thickness;
				w = Math.max(0, w - thickness);
			} else {
				y += thickness;
				h = Math.max(0, h - thickness);
			}
			i = end;
		}
		return out;
	}

	/** The worst aspect ratio of the row from..to (inclusive) laid along side, given its area sum. */
	private static double worst(double[] sizes, int from, int to, double sum, double side, double scale) {
		if (sum <= 0) {
			return Double.MAX_VALUE;
		}
		double max = 0;
		double min = Double.MAX_VALUE;
		for (int k = from; k <= to; k++) {
			double a = Math.max(0, sizes[k]) * scale;
			if (a > 0) {
				max = Math.max(max, a);
				min = Math.min(min, a);
			}
		}
		if (max == 0) {
			return Double.MAX_VALUE;
		}
		double s2 = side * side;
		double sum2 = sum * sum;
		return Math.max(s2 * max / sum2, sum2 / (s2 * min));
	}
}
