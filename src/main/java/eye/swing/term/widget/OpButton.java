package eye.swing.term.widget;

import eye.swing.ViewEditor;

/**
 * Shows the operator of a term; editing it lets the user type another operator, or pick one in the tools to
 * wrap or replace the term.
 */
public class OpButton extends TermButton {

	public OpButton(TermView view, String label) {
		super(view, label);
		setFont(T.opFont);
		if (view.vodel.op != null) {
			setToolTipText(view.vodel.op.getDescription());
		}
	}

	@Override
	protected ViewEditor createEditor() {
		return new OpEditor();
	}
}
