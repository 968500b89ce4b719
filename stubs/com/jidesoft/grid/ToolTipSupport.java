// Stand-in for JIDE Grids' ToolTipSupport: a table model that gives a tool tip per column (shown on SortableTable's header).
package com.jidesoft.grid;

public interface ToolTipSupport {

	String getToolTipText(int columnIndex);
}
