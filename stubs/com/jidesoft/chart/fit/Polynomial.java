// Stand-in for JIDE Charts' fit.Polynomial: c0 + c1 x + c2 x^2 + ... with the given coefficients.
package com.jidesoft.chart.fit;

public class Polynomial {
	private final double[] coefficients;

	public Polynomial(double[] coefficients) {
		this.coefficients = coefficients.clone();
	}

	public double eval(double x) {
		double result = 0;
		for (int i = coefficients.length - 1; i >= 0; i--) {
			result = result * x + coefficients[i];
		}
		return result;
	}
}
