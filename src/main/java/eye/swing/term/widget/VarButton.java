/*
 * A button showing a variable's name; NameEditor renames the variable through the button's view.
 * Clicking or focusing edits it as any TermButton does, unless the term is nailed down, and
 * showEditor starts the rename directly.
 */
package eye.swing.term.widget;

import eye.swing.S;
import eye.swing.ViewEditor;
import eye.vodel.term.TermVodel;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

/**
 * Shows the name of a named term (a variable); editing it renames the variable.
 */
public class VarButton extends TermButton {

	public VarButton(TermView view, String name) {
		super(view, name);
		setFont(T.opFont);
		setToolTipText("Variable " + name + ", click to rename");
	}

	@Override
	public void edit() {
		// A nailed-down term is never renamed, so no editor opens for it.
		if (!view.vodel.isNailedDown()) {
			super.edit();
		}
	}

	public void setValue(String name) {
		setText(name);
	}

	/** starts renaming */
	public void showEditor() {
		// Turns on the allow-focus flag in S, the same flag TermButton checks before it starts
		// editing when it gains focus.
		S.setAllowFocus(true);
		edit();
	}

	@Override
	protected ViewEditor createEditor() {
		return new NameEditor();
	}

	/**
	 * Edits the name of the variable.
	 */
	public static class NameEditor extends ViewEditor<TermVodel, JTextField, VarButton> {

		public NameEditor() {
			super(new BorderLayout());
			setInput(new JTextField(10));
		}

		@Override
		protected void doBegin() {
			input.setText(vodel.getName());
			input.selectAll();
		}

		@Override
		protected void doFinish() {
			String name = input.getText().trim();
			// Blank names and the unchanged name are ignored, so no rename call is made.
			if (!name.isEmpty() && !name.equals(vodel.getName())) {
				display.view.callRename(name);
			}
		}

		@Override
		protected void doKeyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				e.consume();
				// Enter ends the edit through S.setEditor(null), which is how doFinish gets to
				// apply the name; Escape goes through S.cleanupEditor instead.
				S.setEditor(null);
			} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				e.consume();
				S.cleanupEditor();
			}
		}
	}
}
