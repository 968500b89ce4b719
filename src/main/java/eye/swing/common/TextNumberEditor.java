/*
 * Edits a number vodel in a text field: the field's document drops any insertion with other
 * characters, configureInput loads and selects the vodel's edit text, and doFinish removes commas
 * before populating the vodel.
 */
package eye.swing.common;

import eye.swing.FieldEditor;
import eye.vodel.common.NumberVodel;

import java.util.regex.Pattern;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text field editor for numbers; only accepts digits, commas, dots and minus signs.
 */
public class TextNumberEditor extends  FieldEditor<NumberVodel, JTextField> {
	/**
	 * Only character kinds are checked, not their order, so "1,2" and even "--1.." pass while
	 * "1e3" fails.
	 */
	private static Pattern numberPart = Pattern.compile("(-|[,]|[0-9]|[.])*");

	public TextNumberEditor() {
		this.setInput(createTextBox());
	}

	private static JTextField createTextBox() {
		JTextField field = new JTextField();
		PlainDocument doc = new PlainDocument() {

			@Override
			public void insertString(int offs, String text, AttributeSet attributes) throws BadLocationException {
				// A paste is kept or dropped whole: "12a" inserts nothing at all.
				boolean good = numberPart.matcher(text).matches();

				if (good) {
					super.insertString(offs, text, attributes);
				}
			}

		};
		field.setDocument(doc);

		return field;
	}

	@Override
	protected void configureInput() {
		String value = vodel.formatValueForEdit();
		if (value != null) {
			input.setText(value);
			input.setColumns(value.length()+1); // allow for cursor
			input.selectAll();
		} else {
			input.setText(null);
		}
	}

	@Override
	protected void doFinish() {
		String text = input.getText();
		// "1,234" reaches populate as "1234".
		text = text.replace(",", "");
		vodel.populate(text, true);
	}
}
