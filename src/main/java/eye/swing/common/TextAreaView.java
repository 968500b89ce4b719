package eye.swing.common;

import eye.swing.FieldEditor;
import eye.swing.FieldView;
import eye.swing.Sizes;
import eye.util.DataEntryException;
import eye.vodel.common.TextAreaVodel;

import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTextArea;

/**
 * View of a text area vodel: several lines of text, edited in a text area (Enter adds a line, Tab leaves).
 */
public class TextAreaView extends FieldView<TextAreaVodel> {

	@Override
	public void updateDisplay() {
		super.updateDisplay();
		if (displayLabel != null && vodel != null && vodel.getValue() != null && !vodel.isHtml) {
			String text = vodel.getValue().replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>");
			displayLabel.setText("<HTML>" + text);
		} else if (displayLabel != null && vodel != null && vodel.getValue() != null && !vodel.getValue().isEmpty()
				&& !vodel.getValue().regionMatches(true, 0, "<html>", 0, 6)) {
			// the html editor keeps the body only; the label shows it as html
			displayLabel.setText(Sizes.addSizesToHtml("<HTML>" + vodel.getValue()));
		}
	}

	@Override
	protected FieldEditor createEditor() {
		return vodel.isHtml ? new HtmlEditor() : new AreaEditor();
	}

	private static class AreaEditor extends LinesEditor<JTextArea> {

		AreaEditor() {
			setInput(new JTextArea());
			input.setLineWrap(true);
			input.setWrapStyleWord(true);
		}

		@Override
		protected void configureInput() {
			input.setColumns(vodel.getCharacterWidth() > 0 ? vodel.getCharacterWidth() : 40);
			input.setRows(vodel.getVisibleLines() > 0 ? vodel.getVisibleLines() : 4);
			input.setText(vodel.getValue() == null ? "" : vodel.getValue());
		}

		@Override
		protected String getText() {
			return input.getText();
		}
	}

	/** Edits the text of a text area vodel: Enter makes a new line, only Tab and Escape leave. */
	abstract static class LinesEditor<C extends JComponent> extends FieldEditor<TextAreaVodel, C> {

		protected abstract String getText();

		@Override
		protected void doFinish() {
			String text = getText();
			String error = vodel.validate(text);
			if (error != null) {
				throw new DataEntryException(error);
			}
			vodel.setValue(text, true);
		}

		@Override
		protected void doKeyPressed(KeyEvent e) {
			if (e.getKeyCode() != KeyEvent.VK_ENTER) {
				super.doKeyPressed(e);
			}
		}
	}

}
