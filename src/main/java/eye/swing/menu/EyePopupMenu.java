/*
 * A lightweight popup menu that takes the styles' system font when one is set.
 */
package eye.swing.menu;

import eye.swing.Styles;

import javax.swing.JPopupMenu;

/**
 * A popup (context) menu.
 */
public class EyePopupMenu extends JPopupMenu {

	public EyePopupMenu() {
		setLightWeightPopupEnabled(true);
		if (Styles.Fonts.systemFont != null) {
			setFont(Styles.Fonts.systemFont);
		}
	}

}
