// Stand-in for JIDE Grids' AbstractTableFilter: base of filters added to a column of an IFilterableTableModel.
package com.jidesoft.grid;

import com.jidesoft.filter.Filter;

public abstract class AbstractTableFilter implements Filter {
}
