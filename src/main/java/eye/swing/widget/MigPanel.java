package eye.swing.widget;

import javax.swing.JComponent;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * A panel laid out by MigLayout.
 */
public class MigPanel extends EyePanel {

	public MigPanel() {
		this(layoutLC());
	}

	public MigPanel(LC layout) {
		super(new MigLayout(layout));
	}

	/** the usual layout: components wrap to new lines, no outer insets */
	public static LC layoutLC() {
		return new LC().insets("0").noVisualPadding();
	}

	/** adds the component on a line of its own */
	public void addLine(JComponent c) {
		add(c, new CC().wrap().growX());
	}

	/** adds a vertical separator between groups of components */
	public void addSep() {
		add(new javax.swing.JSeparator(javax.swing.SwingConstants.VERTICAL), new CC().growY());
	}

}
