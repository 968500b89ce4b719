// Stand-in for JIDE TreeMap's Aggregation: combines the values of a group's leaves into the group's value.
package com.jidesoft.treemap;

public interface Aggregation {
	double aggregate(double[] values);
}
