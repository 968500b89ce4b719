// Stand-in for JIDE Grids' IFilterableTableModel: a table model that hides the rows its column filters reject.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

import com.jidesoft.filter.Filter;

public interface IFilterableTableModel extends TableModel {

	void addFilter(int column, Filter filter);

	/** removes every filter; call refresh() to apply */
	void removeAllFilters();

	/** removes every filter and shows all rows again */
	void clearFilters();

	/** applies the current filters */
	void refresh();
}
