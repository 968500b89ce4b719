package eye.swing.treemap;

import eye.swing.ColorService;
import eye.swing.Styles;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * The look of the tree maps ("TreeMapUI" in the UI defaults): the dark background between the tiles and the
 * label font.
 */
public class EyeTreeMapUI extends ComponentUI {

	public static ComponentUI createUI(JComponent c) {
		return new EyeTreeMapUI();
	}

	@Override
	public void installUI(JComponent c) {
		c.setBackground(ColorService.offblack);
		c.setFont(Styles.Fonts.input);
		c.setOpaque(true);
	}
}
