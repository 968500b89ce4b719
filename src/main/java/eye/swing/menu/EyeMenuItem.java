package eye.swing.menu;

import eye.service.ServiceEnv;

import java.awt.event.ActionEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * A menu item that is its own action: subclasses implement actionPerformed. Given a parent menu, it adds
 * itself to it; given a key stroke ("control S", "F5"), that is its accelerator.
 */
public abstract class EyeMenuItem extends JMenuItem {

	public EyeMenuItem(String label) {
		this(label, null, null);
	}

	public EyeMenuItem(String label, JMenu parent) {
		this(label, null, parent);
	}

	public EyeMenuItem(String label, String keyStroke, JMenu parent) {
		super(label);
		if (keyStroke != null) {
			KeyStroke key = KeyStroke.getKeyStroke(keyStroke.trim());
			if (key != null) {
				setAccelerator(key);
			}
		}
		addActionListener(e -> {
			try {
				actionPerformed(e);
			} catch (Throwable t) {
				ServiceEnv.report(t);
			}
		});
		if (parent != null) {
			parent.add(this);
		}
	}

	public abstract void actionPerformed(ActionEvent e);

}
