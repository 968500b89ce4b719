package eye.swing.menu;

import java.awt.Dimension;

import javax.swing.JMenu;
import javax.swing.JSeparator;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * A menu of the menu bar. It is told when the page data has arrived, and when it is opened.
 */
public class EyeMenu extends JMenu implements MenuListener {

	public EyeMenu(String label) {
		super(label);
		addMenuListener(this);
	}

	/** a thin separator, for a group inside a section */
	public void addMinorSeparator() {
		JSeparator sep = new JSeparator() {
			@Override
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				return new Dimension(d.width, 1);
			}
		};
		add(sep);
	}

	/** called once the page has its data */
	public void doRenderWithData() {
	}

	@Override
	public void menuCanceled(MenuEvent e) {
	}

	@Override
	public void menuDeselected(MenuEvent e) {
	}

	@Override
	public void menuSelected(MenuEvent e) {
	}

}
