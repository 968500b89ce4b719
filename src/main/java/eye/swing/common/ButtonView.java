/*
 * Shows the vodel as one raised button that fills the view, with the vodel's label and tooltip.
 * Clicks go to the vodel's action, and the enabled state is read from the vodel each time display
 * runs.
 */
package eye.swing.common;

import eye.swing.AbstractView;
import eye.swing.EyeButton;
import eye.vodel.common.screen.ButtonVodel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

/**
 * View of a button vodel: a button that runs the vodel's action.
 */
public class ButtonView extends AbstractView<ButtonVodel> {

	public EyeButton button;

	@Override
	public void display() {
		setLayout(new BorderLayout());
		button = new EyeButton(vodel.getLabel(), vodel.getToolTip()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				vodel.action.actionPerformed(e);
			}
		};
		button.asRaised();
		button.setEnabled(vodel.isEnabled());
		add(button, BorderLayout.CENTER);
	}

}
