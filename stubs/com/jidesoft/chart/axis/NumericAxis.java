// Stand-in for JIDE Charts' axis.NumericAxis: an Axis over numbers with a settable tick number format.
package com.jidesoft.chart.axis;

import com.jidesoft.chart.annotation.AutoPositionedLabel;
import com.jidesoft.range.NumericRange;

import java.text.NumberFormat;

public class NumericAxis extends Axis {

	public NumericAxis(AutoPositionedLabel label) {
		super();
		setLabel(label);
	}

	public NumericAxis(NumericRange range, String label) {
		super(range);
		setLabel(label);
	}

	public NumericAxis(double min, double max) {
		super(min, max);
	}

	public void setNumberFormat(String pattern) {
		if (getTickCalculator() instanceof DefaultNumericTickCalculator) {
			((DefaultNumericTickCalculator) getTickCalculator()).setNumberFormat(pattern);
		}
	}

	public void setNumberFormat(NumberFormat format) {
		if (getTickCalculator() instanceof DefaultNumericTickCalculator) {
			((DefaultNumericTickCalculator) getTickCalculator()).setNumberFormat(format);
		}
	}
}
