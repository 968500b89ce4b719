package eye.swing;

import eye.vodel.FieldVodel;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

/**
 * Editor of a field view: an input that takes the place of the field's display label. Enter or Tab finish
 * the edit and go on to the field's next component.
 */
public abstract class FieldEditor<V extends FieldVodel, C extends JComponent> extends ViewEditor<V, C, JLabelDisplay> {

	public FieldEditor() {
		super(new BorderLayout());
	}

	@Override
	protected final void doBegin() {
		input.setFont(display.getFont());
		configureInput();
	}

	/** fill the input from the vodel */
	protected abstract void configureInput();

	@Override
	protected abstract void doFinish();

	@Override
	protected void doKeyPressed(KeyEvent e) {
		switch (e.getKeyCode()) {
		case KeyEvent.VK_ENTER:
		case KeyEvent.VK_TAB:
			e.consume();
			FieldView<?> field = display.getFieldView();
			if (S.setEditor(null)) {
				field.goNext(e.isShiftDown());
			}
			break;
		case KeyEvent.VK_ESCAPE:
			e.consume();
			JLabelDisplay shown = display;
			S.cleanupEditor();
			shown.getFieldView().updateDisplay();
			break;
		default:
		}
	}

}
