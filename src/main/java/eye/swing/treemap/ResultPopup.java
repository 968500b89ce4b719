package eye.swing.treemap;

import eye.swing.S;
import eye.util.swing.EyeBalloonTip;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * The balloon shown for a selected result (a tile of a map, a point of a chart). Its content is built each time
 * it is shown; Enter runs its default action.
 */
public abstract class ResultPopup extends EyeBalloonTip {

	public ResultPopup() {
		init();
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "run");
		getActionMap().put("run", new javax.swing.AbstractAction() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				if (run()) {
					setVisible(false);
				}
			}
		});
	}

	/**
	 * The default action of the popup.
	 * 
	 * @return true if the popup is done and can close
	 */
	public abstract boolean run();

	@Override
	public void show(Component invoker, int x, int y) {
		doBegin();
		super.show(invoker, x, y);
	}

	/** fills the popup for the current selection; called each time before it shows */
	protected void doBegin() {
		S.closeTip();
	}

	/** sets up the look of the popup, once */
	protected void init() {
	}
}
