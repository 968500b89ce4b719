package eye.swing.widget;

import javax.swing.JLabel;

/**
 * A label that only decorates: it never takes focus or mouse clicks away from what lies under it.
 */
public class DecorativeLabel extends JLabel {

	public DecorativeLabel() {
		this(null);
	}

	public DecorativeLabel(String text) {
		super(text);
		setFocusable(false);
		setRequestFocusEnabled(false);
		setOpaque(false);
	}

}
