/*
 * Read-only, transparent, unfocusable HTML pane that shows each new text from its beginning.
 */
package eye.swing.common.screen.controltree;

import eye.swing.ColorService;
import eye.swing.EyeHyperlinkListener;

import javax.swing.JEditorPane;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultCaret;

/**
 * The box beside a control tree describing the current node (html).
 */
public class TooltipBox extends JEditorPane {

	public TooltipBox() {
		super("text/html", "");
		setEditable(false);
		setFocusable(false);
		setOpaque(false);
		setBackground(ColorService.transparent);
		setBorder(new EmptyBorder(4, 4, 4, 4));
		((DefaultCaret) getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
		addHyperlinkListener(new EyeHyperlinkListener());
	}

	@Override
	public void setText(String text) {
		super.setText(text == null ? "" : text);
		// Resetting the caret to 0 scrolls back to the top.
		setCaretPosition(0);
	}

}
