// Stand-in for the IB TWS API's Decimal: an exact quantity (of shares).
package com.ib.client;

import java.math.BigDecimal;

public final class Decimal implements Comparable<Decimal> {

	public static final Decimal ZERO = new Decimal(BigDecimal.ZERO);

	private final BigDecimal value;

	private Decimal(BigDecimal value) {
		this.value = value;
	}

	public static Decimal get(double value) {
		return new Decimal(BigDecimal.valueOf(value));
	}

	public static Decimal get(long value) {
		return new Decimal(BigDecimal.valueOf(value));
	}

	public static Decimal get(BigDecimal value) {
		return new Decimal(value);
	}

	public BigDecimal value() {
		return value;
	}

	public boolean isZero() {
		return value.signum() == 0;
	}

	@Override
	public int compareTo(Decimal o) {
		return value.compareTo(o.value);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Decimal && compareTo((Decimal) o) == 0;
	}

	@Override
	public int hashCode() {
		return value.stripTrailingZeros().hashCode();
	}

	@Override
	public String toString() {
		return value.stripTrailingZeros().toPlainString();
	}
}
