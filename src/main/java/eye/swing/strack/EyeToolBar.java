package eye.swing.strack;

import eye.swing.widget.MigPanel;

import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

/**
 * The tool bar at the top of a page: a row of buttons, in groups.
 */
public class EyeToolBar extends MigPanel {

	public EyeToolBar(LC layout) {
		super(layout);
	}

	/** starts a new group of buttons */
	public void split() {
		add(new JSeparator(SwingConstants.VERTICAL), new CC().growY().gapX("8", "8"));
	}
}
