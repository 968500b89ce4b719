/*
 * Stands in as the inline editor with a label showing the display's current text, then opens a
 * dialog with a rich text pane on the vodel's value once the current event is done. The dialog's
 * run validates the text and stores it only if it is valid; otherwise it reports the error and
 * keeps the dialog's result false.
 */
package eye.swing.common;

import eye.swing.EyeDialog;
import eye.swing.FieldEditor;
import eye.swing.S;
import eye.swing.ScaledDim;
import eye.vodel.common.TextAreaVodel;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.atlanticbb.tantlinger.shef.EyeEditorPane;

/**
 * Edits the html text of a text area vodel in a dialog of its own (for long texts): OK stores it.
 */
public class HtmlPopupEditor extends FieldEditor<TextAreaVodel, JLabel> {

	public HtmlPopupEditor() {
		setInput(new JLabel());
	}

	@Override
	protected void configureInput() {
		input.setText(display.getText());
		SwingUtilities.invokeLater(this::openDialog);
	}

	@Override
	protected void doFinish() {
		// the dialog stores the text
	}

	private void openDialog() {
		final TextAreaVodel edited = vodel;
		// A null vodel here means there is nothing to edit, so no dialog opens.
		if (edited == null) {
			return;
		}
		final EyeEditorPane pane = new EyeEditorPane();
		pane.setPreferredSize(new ScaledDim(600, 400));
		pane.setText(edited.getValue() == null ? "" : edited.getValue());
		EyeDialog dialog = new EyeDialog() {
			@Override
			protected JComponent createContent() {
				setTitle(edited.getLabel() == null ? "Edit" : edited.getLabel());
				setInitFocusedComponent(pane);
				return pane;
			}

			@Override
			protected boolean run() {
				String error = edited.validate(pane.getText());
				if (error != null) {
					report(error);
					return false;
				}
				edited.setValue(pane.getText(), true);
				return true;
			}
		};
		dialog.display();
		// Once display returns, the inline edit is ended with force, so it is dropped even if
		// finishing fails; doFinish stores nothing because run already did.
		S.setEditor(null, true);
	}

}
