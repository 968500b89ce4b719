package eye.swing.term.widget;

import eye.swing.ViewEditor;
import eye.vodel.term.ValueTermVodel;

/**
 * Shows the value of a value term ("?" while empty); editing it types a new value.
 */
public class ValueTermButton extends TermButton {

	public ValueTermButton(TermView view) {
		super(view, format((ValueTermVodel) view.vodel));
		setFont(T.valueFont);
		setToolTipText(view.vodel.getToolTip());
	}

	static String format(ValueTermVodel vodel) {
		String text = vodel.getFormattedValue();
		return text == null || text.isEmpty() ? "?" : text;
	}

	@Override
	protected ViewEditor createEditor() {
		return new ValueTermEditor();
	}
}
