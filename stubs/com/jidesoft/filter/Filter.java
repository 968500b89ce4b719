// Stand-in for JIDE's com.jidesoft.filter.Filter: decides whether a value is filtered out.
package com.jidesoft.filter;

public interface Filter {

	/** @return true if the value is filtered out (hidden), false if it is kept */
	boolean isValueFiltered(Object value);
}
