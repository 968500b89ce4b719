package eye.swing.common;

import eye.swing.FieldEditor;
import eye.util.DataEntryException;
import eye.vodel.common.TextAreaVodel;

import java.awt.event.KeyEvent;

import net.atlanticbb.tantlinger.shef.EyeEditorPane;

/**
 * Edits the html text of a text area vodel in place, in a rich text editor.
 */
public class HtmlEditor extends FieldEditor<TextAreaVodel, EyeEditorPane> {

	public HtmlEditor() {
		setInput(new EyeEditorPane());
	}

	@Override
	protected void configureInput() {
		input.setPreferredSize(new eye.swing.ScaledDim(Math.max(300, vodel.getCharacterWidth() * 8),
				Math.max(120, vodel.getVisibleLines() * 20)));
		input.setText(vodel.getValue() == null ? "" : vodel.getValue());
	}

	@Override
	protected void doFinish() {
		String text = input.getText();
		String error = vodel.validate(text);
		if (error != null) {
			throw new DataEntryException(error);
		}
		vodel.setValue(text, true);
	}

	@Override
	protected void doKeyPressed(KeyEvent e) {
		// Enter makes a new line in html; only Tab and Escape leave
		if (e.getKeyCode() != KeyEvent.VK_ENTER) {
			super.doKeyPressed(e);
		}
	}

}
