// Stand-in for JIDE TreeMap's AggregationFactory: the built-in aggregations.
package com.jidesoft.treemap;

public final class AggregationFactory {
	public static final Aggregation SUM_AGGREGATION = values -> {
		double sum = 0;
		for (double v : values) {
			sum += v;
		}
		return sum;
	};

	public static final Aggregation AVERAGE_AGGREGATION = values -> {
		if (values.length == 0) {
			return Double.NaN;
		}
		return SUM_AGGREGATION.aggregate(values) / values.length;
	};

	private AggregationFactory() {
	}
}
