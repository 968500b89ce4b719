package eye.util.swing;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.TitledBorder;

/** A titled border around a group of widgets: a thin gray line, or a line of the given color and thickness. */
public class EyeTitledBorder extends TitledBorder {
	private static final long serialVersionUID = 1L;
	private static final Color LINE = new Color(0xb0b0b0);

	public EyeTitledBorder(String title) {
		super(BorderFactory.createLineBorder(LINE), title);
	}

	/** A border and title of the color, with a line as thick as given */
	public EyeTitledBorder(String title, Color color, int thickness) {
		super(BorderFactory.createLineBorder(color, thickness), title);
		setTitleColor(color);
	}
}
