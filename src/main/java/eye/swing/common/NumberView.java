package eye.swing.common;

import eye.swing.FieldEditor;
import eye.swing.FieldView;
import eye.vodel.common.NumberVodel;

/**
 * View of a number vodel, edited in a number-only text field.
 */
public class NumberView extends FieldView<NumberVodel> {

	@Override
	protected FieldEditor createEditor() {
		return new TextNumberEditor();
	}

}
