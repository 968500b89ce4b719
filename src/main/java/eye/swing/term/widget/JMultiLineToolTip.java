package eye.swing.term.widget;

import javax.swing.JToolTip;

/**
 * A tool tip whose text wraps at the given width.
 */
public class JMultiLineToolTip extends JToolTip {
	private final int width;

	public JMultiLineToolTip(int width) {
		this.width = width;
	}

	@Override
	public void setTipText(String text) {
		if (text == null) {
			super.setTipText(null);
			return;
		}
		String body = text.regionMatches(true, 0, "<html>", 0, 6) ? text.substring(6) : text;
		super.setTipText("<html><div style='width:" + width + "px'>" + body);
	}
}
