/*
 * A button that is raised and can take the keyboard focus from the start.
 */
package eye.swing;

/**
 * A raised button.
 */
public class RaisedButton extends EyeButton {

	public RaisedButton(String text) {
		super(text);
		asRaised();
		setFocusable(true);
	}

}
