// Stand-in for JIDE Charts' axis.DefaultNumericTickCalculator: ticks at "nice" round numbers, formatted by a NumberFormat.
package com.jidesoft.chart.axis;

import com.jidesoft.range.Range;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class DefaultNumericTickCalculator implements TickCalculator<Double> {
	private static final int TARGET_TICKS = 7;

	private NumberFormat numberFormat;

	public void setNumberFormat(String pattern) {
		numberFormat = new DecimalFormat(pattern);
	}

	public void setNumberFormat(NumberFormat format) {
		numberFormat = format;
	}

	public NumberFormat getNumberFormat() {
		return numberFormat;
	}

	@Override
	public Tick[] calculateTicks(Range<Double> range) {
		double min = range.minimum();
		double max = range.maximum();
		if (!Double.isFinite(min) || !Double.isFinite(max)) {
			return new Tick[0];
		}
		if (max <= min) {
			return new Tick[] { new Tick(min, format(min, 1)) };
		}
		double step = niceStep((max - min) / (TARGET_TICKS - 1));
		List<Tick> ticks = new ArrayList<>();
		double first = Math.ceil(min / step - 1e-9) * step;
		for (int i = 0;; i++) {
			double v = first + i * step;
			if (v > max + step * 1e-9) {
				break;
			}
			if (Math.abs(v) < step * 1e-9) {
				v = 0;
			}
			ticks.add(new Tick(v, format(v, step)));
		}
		return ticks.toArray(new Tick[0]);
	}

	static double niceStep(double rough) {
		double exp = Math.pow(10, Math.floor(Math.log10(rough)));
		double f = rough / exp;
		double nice;
		if (f <= 1) {
			nice = 1;
		} else if (f <= 2) {
			nice = 2;
		} else if (f <= 2.5) {
			nice = 2.5;
		} else if (f <= 5) {
			nice = 5;
		} else {
			nice = 10;
		}
		return nice * exp;
	}

	private String format(double v, double step) {
		if (numberFormat != null) {
			return numberFormat.format(v);
		}
		int decimals = (int) Math.max(0, Math.ceil(-Math.log10(step) - 1e-9));
		DecimalFormat f = new DecimalFormat("#,##0");
		f.setMinimumFractionDigits(decimals);
		f.setMaximumFractionDigits(decimals);
		return f.format(v);
	}
}
