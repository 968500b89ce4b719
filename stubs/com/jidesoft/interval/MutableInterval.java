// Stand-in for JIDE's interval.MutableInterval: the interval type colour maps take.
package com.jidesoft.interval;

public interface MutableInterval extends Interval {
}
