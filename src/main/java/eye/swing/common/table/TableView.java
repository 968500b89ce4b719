/*
 * Shows a table vodel's source in an EyeTableWidget and feeds the selected row back into the
 * vodel. display builds the layout. With no source it shows only a "No data" label. Otherwise a
 * selection listener sets the vodel's value to the selected row as a map. When usePopup is set or
 * row buttons exist, it also opens a popup under the row with the value's html and one button per
 * row button. A DATA refresh event makes doReload clear the view and run display again.
 */
package eye.swing.common.table;

import eye.swing.AbstractView;
import eye.swing.EyeButton;
import eye.swing.Sizes;
import eye.swing.table.EyeTableWidget;
import eye.swing.widget.MigPanel;
import eye.util.logging.Log;
import eye.vodel.common.TableVodel;
import eye.vodel.common.screen.ButtonVodel;
import eye.vodel.event.VodelRefreshEvent;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * A table vodel shown in a table widget. Selecting a row makes it the vodel's value; with row buttons (or
 * usePopup) the row is shown in a popup with its buttons.
 */
public class TableView<V extends TableVodel> extends AbstractView<V> implements VodelRefreshEvent.VodelRefreshHandler {

	public EyeTableWidget tableWidget;
	/** when true, the table logs what it does */
	public boolean DEBUG;

	@Override
	public void display() {
		setLayout(new BorderLayout());
		if (vodel.getSource() == null) {
			add(new JLabel("No data"), BorderLayout.NORTH);
			return;
		}
		if (DEBUG) {
			Log.info("Table of " + vodel.getName() + " with " + vodel.getRowCount() + " rows");
		}
		tableWidget = new EyeTableWidget(vodel.getSource(), null, null);
		add(tableWidget, BorderLayout.CENTER);
		tableWidget.addListSelectionListener(e -> {
			// Skips the in-between events of a drag, and events that arrive while doReload has set
			// tableWidget to null.
			if (e.getValueIsAdjusting() || tableWidget == null) {
				return;
			}
			JTable body = tableWidget.getBodyTable();
			int row = body.getSelectedRow();
			// A cleared selection reports -1, and then nothing is set.
			if (row < 0) {
				return;
			}
			vodel.setValue(tableWidget.getRowAsMap(row), true);
			if (vodel.usePopup || !vodel.rowButtons.isEmpty()) {
				showPopup(body, row);
			}
		});
	}

	@Override
	public void onRefresh(VodelRefreshEvent e) {
		if (VodelRefreshEvent.DATA.equals(e.propName) && vodel != null) {
			doReload();
		}
	}

	/** the selected row and the row buttons */
	protected JComponent createPopupContents() {
		MigPanel content = new MigPanel(MigPanel.layoutLC().insetsAll("6"));
		String html = vodel.getValueAsHtml();
		if (html != null) {
			content.addLine(new JLabel(Sizes.addSizesToHtml(html)));
		}
		for (final ButtonVodel button : vodel.rowButtons) {
			EyeButton b = new EyeButton(button.getLabel(), button.getToolTip()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Hides the popup that holds this button before the action runs; the null
					// check covers a button that sits in no popup.
					JPopupMenu popup = (JPopupMenu) javax.swing.SwingUtilities.getAncestorOfClass(JPopupMenu.class, this);
					if (popup != null) {
						popup.setVisible(false);
					}
					button.action.actionPerformed(e);
				}
			};
			b.asRaised();
			content.add(b);
		}
		return content;
	}

	/** draws the table again from the vodel */
	protected void doReload() {
		// Without removeAll, the old widget or "No data" label would stay in the view next to the
		// new one.
		removeAll();
		tableWidget = null;
		display();
		revalidate();
		repaint();
	}

	private void showPopup(JTable body, int row) {
		JPopupMenu popup = new JPopupMenu();
		popup.add(createPopupContents());
		// The popup opens just below the row's first cell, a scaled 20 pixels right of the cell's
		// left edge.
		Rectangle cell = body.getCellRect(row, 0, true);
		popup.show(body, cell.x + Sizes.scale(20), cell.y + cell.height);
	}

}
