package eye.util.swing;

import eye.swing.widget.EyePanel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;

import net.miginfocom.swing.MigLayout;

/**
 * A tip popup with a colored edge, shown next to a component. Its content goes in {@link #panel} (laid out
 * top to bottom), directly or through {@link #setContent(JComponent)}.
 */
public class EyeBalloonTip extends JPopupMenu {
	private static final long serialVersionUID = 1L;
	private static final int EDGE = 2;

	public final EyePanel panel = new EyePanel(new MigLayout("insets 4, flowy, gap 2"));

	public EyeBalloonTip() {
		setLayout(new java.awt.BorderLayout());
		add(panel);
		setColor(Color.gray);
	}

	/** Closes the tip */
	@Override
	@SuppressWarnings("deprecation")
	public void hide() {
		setVisible(false);
	}

	/** Edges the tip with the color */
	public void setColor(Color color) {
		setBorder(BorderFactory.createLineBorder(color, EDGE, true));
	}

	/** Replaces what the tip shows */
	public void setContent(JComponent content) {
		panel.removeAll();
		panel.add(content);
		panel.revalidate();
		if (isVisible()) {
			pack();
		}
	}

	/** Shows the text just below the anchor, edged with the color */
	public void show(String text, Component anchor, Color color) {
		setContent(new JLabel(text.startsWith("<HTML>") || text.startsWith("<html>") ? text : "<HTML>" + text));
		setColor(color);
		show(anchor, 0, anchor.getHeight());
	}
}
