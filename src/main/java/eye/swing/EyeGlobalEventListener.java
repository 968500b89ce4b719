package eye.swing;

import eye.util.logging.Log;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Watches all mouse events of the application: a click outside the current editor asks it whether to finish,
 * and moving into a dock lets the docker adjust its tabs.
 */
public class EyeGlobalEventListener implements AWTEventListener {

	private static EyeGlobalEventListener instance;
	private EyeDock lastDock;

	public static void init() {
		if (instance == null) {
			instance = new EyeGlobalEventListener();
			Toolkit.getDefaultToolkit().addAWTEventListener(instance, AWTEvent.MOUSE_EVENT_MASK);
		}
	}

	@Override
	public void eventDispatched(AWTEvent event) {
		if (!(event instanceof MouseEvent)) {
			return;
		}
		MouseEvent e = (MouseEvent) event;
		try {
			switch (e.getID()) {
			case MouseEvent.MOUSE_PRESSED:
				AbstractViewEditor editor = S.getEditor();
				if (editor != null && SwingUtilities.isLeftMouseButton(e) && !S.isInEditor(e.getComponent())) {
					editor.checkLeftClick(e);
				}
				break;
			case MouseEvent.MOUSE_ENTERED:
				Component c = e.getComponent();
				if (S.docker != null && c != null) {
					EyeDock dock = EyeDock.getDockFor(c);
					if (dock != null && dock != lastDock) {
						EyeDock previous = lastDock;
						lastDock = dock;
						dock.doMouseEnter(previous);
					}
				}
				break;
			default:
			}
		} catch (Throwable t) {
			Log.warning(t);
		}
	}

}
