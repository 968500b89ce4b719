// Stand-in for JIDE Grids' TableColumnChooserPopupMenuCustomizer: header menu items that hide and show the table's columns.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TableColumnChooserPopupMenuCustomizer implements TableHeaderPopupMenuCustomizer {

	private static final class Hidden {
		final TableColumn column;
		final int viewIndex;

		Hidden(TableColumn column, int viewIndex) {
			this.column = column;
			this.viewIndex = viewIndex;
		}
	}

	/** columns hidden through this menu, per table */
	private final Map<JTable, List<Hidden>> hidden = new WeakHashMap<>();

	@Override
	public void customizePopupMenu(JTableHeader header, JPopupMenu popup, int clickingColumn) {
		JTable table = header.getTable();
		TableColumnModel columns = table.getColumnModel();
		List<Hidden> hiddenColumns = hidden.computeIfAbsent(table, t -> new ArrayList<>());
		if (popup.getComponentCount() > 0)
			popup.addSeparator();

		for (int i = 0; i < columns.getColumnCount(); i++) {
			TableColumn column = columns.getColumn(i);
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(label(column), true);
			item.setEnabled(columns.getColumnCount() > 1); // keep at least one column
			int viewIndex = i;
			item.addActionListener(e -> {
				columns.removeColumn(column);
				hiddenColumns.add(new Hidden(column, viewIndex));
			});
			popup.add(item);
		}
		for (Hidden h : hiddenColumns) {
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(label(h.column), false);
			item.addActionListener(e -> {
				hiddenColumns.remove(h);
				columns.addColumn(h.column);
				int last = columns.getColumnCount() - 1;
				columns.moveColumn(last, Math.min(h.viewIndex, last));
			});
			popup.add(item);
		}
	}

	private static String label(TableColumn column) {
		return String.valueOf(column.getHeaderValue() != null ? column.getHeaderValue() : column.getIdentifier());
	}
}
