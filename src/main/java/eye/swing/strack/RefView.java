/*
 * Shows a RefVodel as a bold label with the ref's text, plus a Change button that pops up a menu
 * of the user's records of the vodel's record type. Picking an entry sets the vodel's value.
 * showRef redraws the label once from display and again on each value change event.
 */
package eye.swing.strack;

import eye.page.stock.EyeRef;
import eye.page.stock.LoadTreeVodel.LoadNode;
import eye.page.stock.NavService;
import eye.page.stock.RefVodel;
import eye.swing.AbstractView;
import eye.swing.EyeButton;
import eye.vodel.event.ValueChangeEvent;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A reference to a saved record: its name, and a button to pick another of the user's records of that type.
 */
public class RefView extends AbstractView<RefVodel> implements ValueChangeEvent.ValueChangeHandler {
	public EyeButton button;
	protected JLabel label;

	@Override
	public void display() {
		setLayout(new BorderLayout());
		label = new JLabel();
		button = new EyeButton("Change") {
			@Override
			public void actionPerformed(ActionEvent e) {
				showChoices();
			}
		};
		add(label, BorderLayout.CENTER);
		add(button, BorderLayout.EAST);
		// showRef writes to label and button, so it can only run after both are built.
		showRef();
	}

	@Override
	public void onVodelChange(ValueChangeEvent e) {
		showRef();
	}

	protected void showChoices() {
		JPopupMenu menu = new JPopupMenu();
		List<LoadNode> nodes = NavService.get().getMyLoadNodes(vodel.recordType);
		for (final LoadNode node : nodes) {
			JMenuItem item = new JMenuItem(node.getLabel());
			item.addActionListener(e -> vodel.setValue(node.createRef(), true));
			menu.add(item);
		}
		// With default content set, a last entry carrying that text clears the value by setting
		// null.
		if (vodel.getDefaultContent() != null) {
			JMenuItem none = new JMenuItem(vodel.getDefaultContent());
			none.addActionListener(e -> vodel.setValue(null, true));
			menu.add(none);
		}
		// The popup opens just under the button's bottom edge.
		menu.show(button, 0, button.getHeight());
	}

	protected void showRef() {
		EyeRef ref = vodel.getValue();
		String text;
		// A null or empty ref falls back to the default content; if that is null too, the label
		// reads "none".
		if (ref == null || ref.isEmpty()) {
			text = vodel.getDefaultContent();
		} else {
			text = ref.getLabel();
		}
		label.setText("<HTML><b>" + vodel.getLabel() + ":</b> " + (text == null ? "none" : text));
		label.setToolTipText(vodel.getInstructions());
		// The button's enabled state follows the read-only flag each time the ref is shown.
		button.setEnabled(!vodel.isReadOnly());
	}
}
