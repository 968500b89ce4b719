// Stand-in for JIDE Grids' TableHeaderPopupMenuInstaller: shows a popup menu, filled by its customizers, on a table header.
package com.jidesoft.grid;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

public class TableHeaderPopupMenuInstaller {

	private static final String CLIENT_KEY = TableHeaderPopupMenuInstaller.class.getName();

	private final JTable table;
	private final List<TableHeaderPopupMenuCustomizer> customizers = new ArrayList<>();
	private final MouseAdapter listener = new MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent e) {
			maybeShow(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			maybeShow(e);
		}
	};

	/** installs on the table's header, replacing an installer put there before */
	public TableHeaderPopupMenuInstaller(JTable table) {
		this.table = table;
		Object previous = table.getClientProperty(CLIENT_KEY);
		if (previous instanceof TableHeaderPopupMenuInstaller)
			((TableHeaderPopupMenuInstaller) previous).uninstall();
		table.putClientProperty(CLIENT_KEY, this);
		table.getTableHeader().addMouseListener(listener);
	}

	public void addTableHeaderPopupMenuCustomizer(TableHeaderPopupMenuCustomizer customizer) {
		customizers.add(customizer);
	}

	public void removeTableHeaderPopupMenuCustomizer(TableHeaderPopupMenuCustomizer customizer) {
		customizers.remove(customizer);
	}

	public void uninstall() {
		JTableHeader header = table.getTableHeader();
		if (header != null)
			header.removeMouseListener(listener);
		if (table.getClientProperty(CLIENT_KEY) == this)
			table.putClientProperty(CLIENT_KEY, null);
	}

	private void maybeShow(MouseEvent e) {
		if (!e.isPopupTrigger())
			return;
		JTableHeader header = (JTableHeader) e.getSource();
		JPopupMenu popup = new JPopupMenu();
		int column = header.columnAtPoint(e.getPoint());
		for (TableHeaderPopupMenuCustomizer c : customizers)
			c.customizePopupMenu(header, popup, column);
		if (popup.getComponentCount() > 0)
			popup.show(header, e.getX(), e.getY());
	}
}
