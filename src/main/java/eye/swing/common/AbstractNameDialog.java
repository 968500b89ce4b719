/*
 * Builds a vertically stacked dialog body: a description label when one is given, then an empty
 * Name text field that takes the first focus and is kept in the public name field for subclasses
 * to read.
 */
package eye.swing.common;

import eye.swing.EyeDialog;
import eye.swing.Styles;
import eye.swing.widget.EyePanel;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.jdesktop.swingx.VerticalLayout;

/**
 * A dialog that asks for a name; run decides what to do with it.
 */
public abstract class AbstractNameDialog extends EyeDialog {

	public JTextField name;
	private final String description;

	public AbstractNameDialog(String title, String description) {
		setTitle(title);
		this.description = description;
	}

	@Override
	protected JComponent createContent() {
		cur = new EyePanel(new VerticalLayout(Styles.varOffset / 2));
		cur.setBorder(Styles.createEmptyBorder(10, 10, 10, 10));
		if (description != null) {
			cur.add(new JLabel(description));
		}
		name = addTextField("Name", "");
		setInitFocusedComponent(name);
		return cur;
	}

}
