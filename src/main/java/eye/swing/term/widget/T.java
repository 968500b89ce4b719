package eye.swing.term.widget;

import eye.swing.Styles;

import java.awt.Font;

/**
 * Fonts and state shared by the widgets of the formula editor.
 */
public class T {
	public static Font opFont;
	public static Font valueFont;
	public static Font sepFont;
	/** the term being dragged, shown darker */
	private static TermView highlighted;

	/** sets up the fonts; called once the look and feel is installed */
	public static void init() {
		opFont = Styles.Fonts.input.deriveFont(Font.BOLD);
		valueFont = Styles.Fonts.input;
		sepFont = Styles.Fonts.input;
	}

	/** forgets the state of the last page */
	public static void resetConstants() {
		highlighted = null;
	}

	/** shows the given term darker (and the last one normal again); null just clears */
	public static void setHighlight(TermView view) {
		if (highlighted != null && highlighted != view && highlighted.vodel != null && highlighted.vodel.isLive()) {
			highlighted.lighten();
		}
		highlighted = view;
		if (view != null) {
			view.darken();
		}
	}
}
