package eye.vodel.common.screen;

import eye.vodel.Vodel;

import java.awt.event.ActionListener;

/**
 * A button: its label and what it does when pressed.
 */
public class ButtonVodel extends Vodel {

	public final ActionListener action;

	public ButtonVodel(String label, ActionListener action) {
		setLocal(true);
		setLabel(label);
		this.action = action;
	}
}
