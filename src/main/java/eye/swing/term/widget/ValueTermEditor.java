package eye.swing.term.widget;

import eye.swing.S;
import eye.swing.ViewEditor;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

/**
 * Edits the value of a value term as text: a number, a property, a variable, an operator name...
 */
public class ValueTermEditor extends ViewEditor<ValueTermVodel, JTextField, TermButton> {

	public ValueTermEditor() {
		super(new BorderLayout());
		setInput(new JTextField(8));
		input.setTransferHandler(new ValueTermEditorTransferHandler(this));
		input.setFont(T.valueFont);
	}

	/** ends the edit, keeping what was typed */
	public void finish() {
		S.setEditor(null);
	}

	/** ends the edit, then edits the next empty value of the formula */
	public void finishAndGoToNext() {
		RootTermVodel root = vodel.getRootTerm();
		if (!S.setEditor(null) || root == null || !root.isLive()) {
			return;
		}
		TermVodel empty = root.getFirstEmptyValueTerm();
		if (empty != null && empty.getWidget() != null) {
			((TermView) empty.getWidget()).edit();
		}
	}

	public void setText(String text) {
		input.setText(text);
	}

	@Override
	protected void doBegin() {
		String text = vodel.getFormattedValue();
		input.setText(text == null ? "" : text);
		input.setColumns(Math.max(4, input.getText().length() + 1));
		input.selectAll();
	}

	@Override
	protected void doFinish() {
		if (!vodel.isLive()) {
			return; // the slot was replaced meanwhile (an operator from the tools took its place)
		}
		String text = input.getText().trim();
		String old = vodel.getFormattedValue();
		if (text.equals(old == null ? "" : old)) {
			return;
		}
		TermView view = (TermView) vodel.getWidget();
		view.callSetValue(text);
	}

	@Override
	protected void doKeyPressed(KeyEvent e) {
		switch (e.getKeyCode()) {
		case KeyEvent.VK_ENTER:
			e.consume();
			finishAndGoToNext();
			break;
		case KeyEvent.VK_ESCAPE:
			e.consume();
			S.cleanupEditor();
			break;
		default:
		}
	}
}
