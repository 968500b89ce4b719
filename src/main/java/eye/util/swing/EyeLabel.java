package eye.util.swing;

import java.awt.Font;

import javax.swing.JLabel;

/** A label in the given font. */
public class EyeLabel extends JLabel {
	private static final long serialVersionUID = 1L;

	public EyeLabel(String text, Font font) {
		super(text);
		setFont(font);
	}
}
