package eye.swing.common;

import eye.swing.FieldEditor;
import eye.swing.FieldView;
import eye.vodel.common.DateBoxVodel;

import org.jdesktop.swingx.JXDatePicker;

/**
 * View of a date box vodel, edited in a date picker bounded by the vodel's min and max.
 */
public class DateBoxView extends FieldView<DateBoxVodel> {

	@Override
	protected FieldEditor createEditor() {
		return new DateEditor();
	}

	private static class DateEditor extends FieldEditor<DateBoxVodel, JXDatePicker> {

		DateEditor() {
			setInput(new JXDatePicker());
			// keys and focus go to the picker's text field, not to the picker
			setInputEvents(input.getEditor());
		}

		@Override
		protected void configureInput() {
			input.getMonthView().setLowerBound(vodel.min);
			input.getMonthView().setUpperBound(vodel.max);
			input.setDate(vodel.getValue());
		}

		@Override
		protected void doFinish() {
			try {
				input.commitEdit();
			} catch (java.text.ParseException e) {
				throw new eye.util.DataEntryException(input.getEditor().getText() + " is not a date");
			}
			vodel.setValue(input.getDate(), true);
		}
	}

}
