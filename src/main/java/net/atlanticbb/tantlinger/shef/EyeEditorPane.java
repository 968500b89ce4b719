package net.atlanticbb.tantlinger.shef;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.KeyListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLEditorKit;

/**
 * A small rich-text (HTML) editor: bold, italic and underline buttons over an HTML editor pane. Its text is the HTML
 * of the document body.
 */
public class EyeEditorPane extends JPanel {

	private final JEditorPane editor;

	public EyeEditorPane() {
		super(new BorderLayout());
		editor = new JEditorPane();
		editor.setEditorKit(new HTMLEditorKit());

		JToolBar tools = new JToolBar();
		tools.setFloatable(false);
		tools.add(button(new StyledEditorKit.BoldAction(), "B", Font.BOLD));
		tools.add(button(new StyledEditorKit.ItalicAction(), "I", Font.ITALIC));
		tools.add(button(new StyledEditorKit.UnderlineAction(), "U", Font.PLAIN));

		add(tools, BorderLayout.NORTH);
		add(new JScrollPane(editor), BorderLayout.CENTER);
	}

	private static JButton button(Action action, String label, int style) {
		JButton b = new JButton(action);
		b.setText(label);
		b.setFont(b.getFont().deriveFont(style));
		b.setFocusable(false);
		return b;
	}

	/** sets the body: HTML as is, plain text escaped */
	public void setText(String text) {
		if (text == null)
			text = "";
		if (!text.trim().toLowerCase().startsWith("<html"))
			text = "<html><body>" + escape(text).replace("\n", "<br>") + "</body></html>";
		editor.setText(text);
		editor.setCaretPosition(editor.getDocument().getLength());
	}

	/** the HTML inside the body, on one line; empty when the document has no text */
	public String getText() {
		Document doc = editor.getDocument();
		try {
			if (doc.getText(0, doc.getLength()).trim().isEmpty())
				return "";
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
		String html = editor.getText();
		String lower = html.toLowerCase();
		int open = lower.indexOf("<body");
		int close = lower.lastIndexOf("</body>");
		if (open >= 0 && close > open)
			html = html.substring(html.indexOf('>', open) + 1, close);
		// the kit writes one tag or text run per indented line
		StringBuilder b = new StringBuilder();
		for (String line : html.split("\n")) {
			String t = line.trim();
			if (!t.isEmpty()) {
				if (b.length() > 0)
					b.append(' ');
				b.append(t);
			}
		}
		return b.toString();
	}

	/** key listeners hear the keys typed in the editor, which holds the focus */
	@Override
	public synchronized void addKeyListener(KeyListener l) {
		super.addKeyListener(l);
		if (editor != null)
			editor.addKeyListener(l);
	}

	@Override
	public void requestFocus() {
		editor.requestFocus();
	}

	@Override
	public boolean requestFocusInWindow() {
		return editor.requestFocusInWindow();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
