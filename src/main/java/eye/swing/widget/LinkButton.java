/*
 * Shows its text in hyperlink style and color under a hand cursor; each action event runs the
 * given Runnable, in place of EyeButton's own actionPerformed.
 */
package eye.swing.widget;

import eye.swing.ColorService;
import eye.swing.EyeButton;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

/**
 * A button drawn as a hyperlink that runs an action.
 */
public class LinkButton extends EyeButton {

	private final Runnable action;

	public LinkButton(String text, Runnable action) {
		super(text);
		this.action = action;
		setButtonStyle(HYPERLINK_STYLE);
		setForeground(ColorService.hyperlink);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		action.run();
	}

}
