// Stand-in for JIDE Docking's DockableFrameAdapter: a DockableFrameListener that ignores every event until overridden.
package com.jidesoft.docking.event;

public abstract class DockableFrameAdapter implements DockableFrameListener {

	@Override
	public void dockableFrameShown(DockableFrameEvent e) {
	}

	@Override
	public void dockableFrameHidden(DockableFrameEvent e) {
	}

	@Override
	public void dockableFrameActivated(DockableFrameEvent e) {
	}

	@Override
	public void dockableFrameDeactivated(DockableFrameEvent e) {
	}

	@Override
	public void dockableFrameAutohideShowing(DockableFrameEvent e) {
	}
}
