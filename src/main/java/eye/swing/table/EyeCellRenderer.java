package eye.swing.table;

import eye.page.stock.EyeRef;
import eye.page.stock.NavService;
import eye.swing.ColorService;
import eye.swing.Styles;
import eye.transfer.EyeTableModel;
import eye.transfer.EyeType;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws the cells of a table widget: the value formatted by the type of its column, rows striped, the hovered
 * row highlighted. Subclasses adjust a cell in formatCell and act on a click on their cells in onAction.
 */
public class EyeCellRenderer extends DefaultTableCellRenderer {

	protected final EyeTableWidget widget;
	private final Set<JTable> listening = Collections.newSetFromMap(new WeakHashMap<>());

	public EyeCellRenderer(EyeTableWidget widget) {
		this.widget = widget;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		super.getTableCellRendererComponent(table, null, isSelected, false, row, column);
		listenTo(table);
		setIcon(null);
		setForeground(table.getForeground());
		EyeType type = getType(table, column);
		String text;
		try {
			text = type == null ? (value == null ? "" : String.valueOf(value)) : type.format(value);
		} catch (Throwable e) {
			text = String.valueOf(value);
		}
		setText(text);
		boolean number = value instanceof Number;
		setHorizontalAlignment(number ? SwingConstants.RIGHT : SwingConstants.LEFT);
		boolean highlighted = row == widget.highlightedRow;
		if (!isSelected) {
			setBackground(highlighted ? ColorService.highlighedTableRows.genEvenOdd(row)
					: ColorService.tableRows.genEvenOdd(row));
		}
		setBorder(highlighted ? Styles.tableHighlighedBorder : Styles.tableDefaultBorder);
		int width = table.getColumnModel().getColumn(column).getWidth();
		formatCell(type, this, value, table.getRowHeight(row), width, isSelected);
		return this;
	}

	/** extension point: adjust the cell for its value */
	public void formatCell(EyeType type, JLabel cell, Object value, int rowHeight, int cellWidth, boolean isSelected) {
	}

	/** extension point: a cell drawn by this renderer was clicked; true when handled */
	public boolean onAction(int row, int col) {
		return false;
	}

	private EyeType getType(JTable table, int column) {
		EyeTableModel source = widget.getSource();
		if (source == null) {
			return null;
		}
		Object id = table.getColumnModel().getColumn(column).getIdentifier();
		try {
			return id == null ? null : source.getDisplayType(id.toString());
		} catch (Throwable e) {
			return null;
		}
	}

	private void listenTo(final JTable table) {
		if (!listening.add(table)) {
			return;
		}
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = table.rowAtPoint(e.getPoint());
				int col = table.columnAtPoint(e.getPoint());
				if (row < 0 || col < 0 || table.getCellRenderer(row, col) != EyeCellRenderer.this) {
					return;
				}
				try {
					if (onAction(row, table.convertColumnIndexToModel(col))) {
						e.consume();
					} else if (table.getValueAt(row, col) instanceof EyeRef) {
						// a link (such as a course's homework) opens its record
						EyeRef ref = (EyeRef) table.getValueAt(row, col);
						Env.getPage().canLeavePage(() -> NavService.get().goForward(ref));
					}
				} catch (Throwable t) {
					Log.warning(t);
				}
			}
		});
	}

}
