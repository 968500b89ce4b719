package eye.swing.table;

import eye.swing.ColorService;
import eye.swing.Styles;
import eye.transfer.EyeTableModel;
import eye.util.HtmlUtil;
import eye.vodel.page.Env;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Draws the column headers of a table widget: the column label in its color, the hovered header highlighted,
 * the column description as tool tip.
 */
public class EyeTableHeaderRenderer extends JLabel implements TableCellRenderer {

	protected final EyeTableWidget widget;

	public EyeTableHeaderRenderer(EyeTableWidget widget) {
		this.widget = widget;
		setOpaque(true);
		setHorizontalAlignment(SwingConstants.CENTER);
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, ColorService.tableHeader),
				Styles.createEmptyBorder(2, 4, 2, 4)));
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// the column's identifier is its name in the model, the value its header label
		Object identifier = table == null || column < 0 ? null : table.getColumnModel().getColumn(column).getIdentifier();
		String id = identifier != null ? identifier.toString() : value == null ? "" : value.toString();
		String label = value == null ? id : value.toString();
		String tip = null;
		EyeTableModel source = widget.getSource();
		if (source != null) {
			int index = source.getColumnIndex(id);
			if (index >= 0) {
				label = source.getColumnLabel(index);
				// between two pages there is no env to look the column's term up in: the label is drawn uncoloured
				String color = Env.get() == null ? null : ColorService.get().getHTMLColor(source.getTable(), index);
				if (color != null) {
					label = "<font color=" + color + "><nobr>" + label + "</font>";
				}
				tip = source.getToolTipText(index);
			}
		}
		if (HtmlUtil.isProbablyHTML(label)) {
			label = "<HTML>" + label;
		}
		setText(label);
		setToolTipText(tip);
		setFont(Styles.Fonts.tableHeaderFont);
		boolean hovered = widget.highlightedTable == table && widget.highlightedColumnHeader == column;
		setBackground(hovered ? Styles.lightenColor(ColorService.tableHeader, 0.6)
				: Styles.lightenColor(ColorService.tableHeader, 0.85));
		return this;
	}

}
