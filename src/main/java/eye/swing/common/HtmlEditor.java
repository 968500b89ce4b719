package eye.swing.common;

import net.atlanticbb.tantlinger.shef.EyeEditorPane;

/**
 * Edits the html text of a text area vodel in place, in a rich text editor.
 */
public class HtmlEditor extends TextAreaView.LinesEditor<EyeEditorPane> {

	public HtmlEditor() {
		setInput(new EyeEditorPane());
	}

	@Override
	protected void configureInput() {
		input.setPreferredSize(new eye.swing.ScaledDim(Math.max(300, vodel.getCharacterWidth() * 8),
				Math.max(120, vodel.getVisibleLines() * 20)));
		input.setText(vodel.getValue() == null ? "" : vodel.getValue());
	}

	@Override
	protected String getText() {
		return input.getText();
	}

}
