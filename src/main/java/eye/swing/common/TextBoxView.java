package eye.swing.common;

import eye.swing.FieldEditor;
import eye.swing.FieldView;
import eye.util.DataEntryException;
import eye.vodel.FieldVodel;
import eye.vodel.common.StringVodel;

import javax.swing.JTextField;

/**
 * View of a text box vodel: a label showing the text, edited in a text field.
 */
public class TextBoxView extends FieldView<FieldVodel> {

	@Override
	protected FieldEditor createEditor() {
		return new TextEditor();
	}

	/**
	 * Edits the text of a field vodel in a text field.
	 */
	public static class TextEditor extends FieldEditor<FieldVodel, JTextField> {

		public TextEditor() {
			setInput(new JTextField(12));
		}

		@Override
		protected void configureInput() {
			Object value = vodel.getValue();
			String text = value == null ? "" : (value instanceof String ? (String) value : vodel.formatValue());
			input.setText(text);
			input.setColumns(Math.max(8, text.length() + 1));
			input.selectAll();
		}

		@Override
		protected void doFinish() {
			String text = input.getText();
			if (vodel instanceof StringVodel) {
				StringVodel string = (StringVodel) vodel;
				String error = string.validate(text);
				if (error != null) {
					throw new DataEntryException(error);
				}
				string.setValue(text, true);
			} else {
				vodel.populate(text);
			}
		}
	}

}
