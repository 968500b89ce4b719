// Stand-in for JIDE Grids' TableHeaderPopupMenuCustomizer: adds items to the popup menu of a table header.
package com.jidesoft.grid;

import javax.swing.JPopupMenu;
import javax.swing.table.JTableHeader;

public interface TableHeaderPopupMenuCustomizer {

	/** @param clickingColumn the view column under the mouse, -1 if none */
	void customizePopupMenu(JTableHeader header, JPopupMenu popup, int clickingColumn);
}
