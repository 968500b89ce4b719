package eye.swing.widget;

import java.awt.BorderLayout;
import java.awt.Component;

/**
 * A panel with a BorderLayout and short ways to fill its regions.
 */
public class EyeBorderPanel extends EyePanel {

	public EyeBorderPanel() {
		super(new BorderLayout());
	}

	public EyeBorderPanel(Component center) {
		this();
		center(center);
	}

	/** puts c in the center, in place of what was there */
	public <C extends Component> C center(C c) {
		Component old = ((BorderLayout) getLayout()).getLayoutComponent(BorderLayout.CENTER);
		if (old != null && old != c) {
			remove(old);
		}
		add(c, BorderLayout.CENTER);
		revalidate();
		repaint();
		return c;
	}

	public <C extends Component> C east(C c) {
		add(c, BorderLayout.EAST);
		return c;
	}

	public <C extends Component> C north(C c) {
		add(c, BorderLayout.NORTH);
		return c;
	}

	public <C extends Component> C south(C c) {
		add(c, BorderLayout.SOUTH);
		return c;
	}

	public <C extends Component> C west(C c) {
		add(c, BorderLayout.WEST);
		return c;
	}

}
