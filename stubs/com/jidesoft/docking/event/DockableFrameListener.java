// Stand-in for JIDE Docking's DockableFrameListener: told when a DockableFrame is shown, hidden, activated, ...
package com.jidesoft.docking.event;

import java.util.EventListener;

public interface DockableFrameListener extends EventListener {

	void dockableFrameShown(DockableFrameEvent e);

	void dockableFrameHidden(DockableFrameEvent e);

	void dockableFrameActivated(DockableFrameEvent e);

	void dockableFrameDeactivated(DockableFrameEvent e);

	void dockableFrameAutohideShowing(DockableFrameEvent e);
}
