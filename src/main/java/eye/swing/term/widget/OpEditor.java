/*
 * Edits a term's operator as text: doBegin fills the field with the current operator's label, and
 * doFinish looks the typed text up among OpService's operators and hands the match to the term's
 * view to insert. Enter and Escape end the edit through S.
 */
package eye.swing.term.widget;

import eye.swing.S;
import eye.swing.ViewEditor;
import eye.util.UserException;
import eye.vodel.term.OpService;
import eye.vodel.term.Operator;
import eye.vodel.term.TermVodel;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

/**
 * Edits the operator of a term: typing another operator's name replaces it. While it is open, operators picked
 * in the tools wrap the term.
 */
public class OpEditor extends ViewEditor<TermVodel, JTextField, TermButton> {

	public OpEditor() {
		super(new BorderLayout());
		setInput(new JTextField(8));
		input.setFont(T.opFont);
	}

	@Override
	protected void doBegin() {
		input.setText(vodel.op.getLabel());
		// Sizes the field to the text plus one spare column, never under four: a label "AND" gives
		// max(4, 3 + 1) = 4 columns, and "Average" gives 8.
		input.setColumns(Math.max(4, input.getText().length() + 1));
		input.selectAll();
	}

	@Override
	protected void doFinish() {
		String text = input.getText().trim();
		// Blank text, or the operator's own label or name, changes nothing, so no insert is made.
		if (text.isEmpty() || text.equals(vodel.op.getLabel()) || text.equals(vodel.op.getName())) {
			return;
		}
		Operator op = OpService.get().allOperators.get(text);
		if (op == null) {
			// A name that matches no operator is reported to the user as a UserException, and the
			// term stays as it was.
			throw new UserException("There is no operator named " + text, true);
		}
		TermView view = (TermView) vodel.getWidget();
		view.callInsertOp(op, false);
	}

	@Override
	protected void doKeyPressed(KeyEvent e) {
		switch (e.getKeyCode()) {
		case KeyEvent.VK_ENTER:
			e.consume();
			// Enter ends the edit through S.setEditor(null), which is the same call
			// ValueTermEditor.finish uses to keep what was typed.
			S.setEditor(null);
			break;
		case KeyEvent.VK_ESCAPE:
			e.consume();
			S.cleanupEditor();
			break;
		default:
		}
	}
}
