// Stand-in for JIDE Grids' SortableTable: a JTable whose rows sort by the clicked header column (ctrl-click adds a column), showing a sort icon in the header.
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class SortableTable extends JTable {

	private boolean showSortOrderNumber = true;
	private TableCellRenderer defaultCellRenderer;
	private Icon ascendingIcon;
	private Icon descendingIcon;

	public SortableTable() {
		super();
		installSorting();
	}

	public SortableTable(TableModel model) {
		super(model);
		installSorting();
	}

	/** a model that is not yet a SortableTableModel is wrapped in one */
	@Override
	public void setModel(TableModel model) {
		if (model != null && !(model instanceof SortableTableModel))
			model = new SortableTableModel(model);
		super.setModel(model);
	}

	/** as in JIDE, a column's identifier is its model column name, whatever header value it is later given */
	@Override
	public void createDefaultColumnsFromModel() {
		super.createDefaultColumnsFromModel();
		TableColumnModel columns = getColumnModel();
		for (int i = 0; i < columns.getColumnCount(); i++) {
			TableColumn column = columns.getColumn(i);
			column.setIdentifier(getModel().getColumnName(column.getModelIndex()));
		}
	}

	public SortableTableModel getSortableTableModel() {
		return (SortableTableModel) getModel();
	}

	private void installSorting() {
		getTableHeader().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				JTableHeader header = (JTableHeader) e.getSource();
				if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() != 1
						|| header.getCursor().getType() == Cursor.E_RESIZE_CURSOR)
					return;
				int viewColumn = header.columnAtPoint(e.getPoint());
				if (viewColumn < 0)
					return;
				getSortableTableModel().sortColumn(convertColumnIndexToModel(viewColumn), e.isControlDown());
			}
		});
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);
		if (getTableHeader() != null)
			getTableHeader().repaint(); // sort icons may have changed
	}

	/** the icon drawn in the header of a sorted column */
	protected Icon createSortIcon(boolean ascending) {
		return new Icon() {
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				Color color = UIManager.getColor("TableHeader.foreground");
				g2.setColor(color != null ? color : Color.darkGray);
				Polygon p = ascending
						? new Polygon(new int[] { x, x + 8, x + 4 }, new int[] { y + 6, y + 6, y + 1 }, 3)
						: new Polygon(new int[] { x, x + 8, x + 4 }, new int[] { y + 1, y + 1, y + 6 }, 3);
				g2.fill(p);
				g2.dispose();
			}

			@Override
			public int getIconWidth() {
				return 9;
			}

			@Override
			public int getIconHeight() {
				return 8;
			}
		};
	}

	private Icon getSortIcon(boolean ascending) {
		if (ascending) {
			if (ascendingIcon == null)
				ascendingIcon = createSortIcon(true);
			return ascendingIcon;
		}
		if (descendingIcon == null)
			descendingIcon = createSortIcon(false);
		return descendingIcon;
	}

	/** tool tip of the header of a model column: the model's own (ToolTipSupport) if it has one */
	public String getTableHeaderToolTipText(int columnIndex) {
		TableModel m = getModel();
		while (true) {
			if (m instanceof ToolTipSupport)
				return ((ToolTipSupport) m).getToolTipText(columnIndex);
			if (m instanceof SortableTableModel)
				m = ((SortableTableModel) m).getActualModel();
			else
				return null;
		}
	}

	public boolean isShowSortOrderNumber() {
		return showSortOrderNumber;
	}

	/** whether the header shows the rank of each sort column when sorted by more than one */
	public void setShowSortOrderNumber(boolean showSortOrderNumber) {
		this.showSortOrderNumber = showSortOrderNumber;
		getTableHeader().repaint();
	}

	public TableCellRenderer getDefaultCellRenderer() {
		return defaultCellRenderer;
	}

	/** renderer for every column that has no renderer of its own */
	public void setDefaultCellRenderer(TableCellRenderer renderer) {
		this.defaultCellRenderer = renderer;
		repaint();
	}

	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		TableColumn tableColumn = getColumnModel().getColumn(column);
		if (tableColumn.getCellRenderer() == null && defaultCellRenderer != null)
			return defaultCellRenderer;
		return super.getCellRenderer(row, column);
	}

	@Override
	protected JTableHeader createDefaultTableHeader() {
		return new SortableHeader(columnModel);
	}

	private final class SortableHeader extends JTableHeader {

		SortableHeader(TableColumnModel model) {
			super(model);
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (!(SortableTable.this.getModel() instanceof SortableTableModel))
				return;
			SortableTableModel model = getSortableTableModel();
			int sortCount = model.getSortColumnCount();
			for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
				int modelColumn = getColumnModel().getColumn(i).getModelIndex();
				int rank = model.getColumnSortRank(modelColumn);
				if (rank < 0)
					continue;
				Icon icon = getSortIcon(model.isColumnAscending(modelColumn));
				Rectangle r = getHeaderRect(i);
				int x = r.x + r.width - icon.getIconWidth() - 4;
				icon.paintIcon(this, g, x, r.y + (r.height - icon.getIconHeight()) / 2);
				if (showSortOrderNumber && sortCount > 1) {
					String number = String.valueOf(rank + 1);
					FontMetrics fm = g.getFontMetrics();
					g.setColor(getForeground());
					g.drawString(number, x - fm.stringWidth(number) - 1,
							r.y + (r.height + fm.getAscent()) / 2 - 1);
				}
			}
		}

		@Override
		public String getToolTipText(MouseEvent e) {
			int viewColumn = columnAtPoint(e.getPoint());
			if (viewColumn < 0)
				return super.getToolTipText(e);
			return getTableHeaderToolTipText(SortableTable.this.convertColumnIndexToModel(viewColumn));
		}
	}
}
