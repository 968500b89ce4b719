package eye.swing;

import java.awt.Dimension;

/**
 * A dimension scaled to the screen.
 */
public class ScaledDim extends Dimension {

	public ScaledDim(int width, int height) {
		super(Sizes.scale(width), Sizes.scale(height));
	}

}
