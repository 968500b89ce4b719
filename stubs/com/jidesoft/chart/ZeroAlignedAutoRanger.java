// Stand-in for JIDE Charts' ZeroAlignedAutoRanger: pads data extents into axis ranges, keeping zero as an edge or inside.
package com.jidesoft.chart;

public class ZeroAlignedAutoRanger {
	private boolean alwaysIncludeXZero;
	private boolean alwaysIncludeYZeros;

	public void setAlwaysIncludeXZero(boolean alwaysIncludeXZero) {
		this.alwaysIncludeXZero = alwaysIncludeXZero;
	}

	public void setAlwaysIncludeYZeros(boolean alwaysIncludeYZeros) {
		this.alwaysIncludeYZeros = alwaysIncludeYZeros;
	}

	boolean isAlwaysIncludeXZero() {
		return alwaysIncludeXZero;
	}

	boolean isAlwaysIncludeYZeros() {
		return alwaysIncludeYZeros;
	}

	/** The range {min, max} to show data from min to max: padded by 5%, but never padded past zero. */
	double[] range(double min, double max, boolean includeZero) {
		if (includeZero) {
			min = Math.min(min, 0);
			max = Math.max(max, 0);
		}
		double pad = (max - min) * 0.05;
		if (pad == 0) {
			pad = min == 0 ? 1 : Math.abs(min) * 0.1;
		}
		double low = min >= 0 && min - pad < 0 ? 0 : min - pad;
		double high = max <= 0 && max + pad > 0 ? 0 : max + pad;
		if (low == high) {
			high = low + 1;
		}
		return new double[] { low, high };
	}
}
