// Stand-in for JIDE Docking's DockableFrameEvent: what happened to a DockableFrame (shown, hidden, activated, ...).
package com.jidesoft.docking.event;

import java.util.EventObject;

import com.jidesoft.docking.DockableFrame;

public class DockableFrameEvent extends EventObject {

	public static final int DOCKABLE_FRAME_SHOWN = 1;
	public static final int DOCKABLE_FRAME_HIDDEN = 2;
	public static final int DOCKABLE_FRAME_ACTIVATED = 3;
	public static final int DOCKABLE_FRAME_DEACTIVATED = 4;
	public static final int DOCKABLE_FRAME_AUTOHIDE_SHOWING = 5;

	private final int id;

	public DockableFrameEvent(DockableFrame source, int id) {
		super(source);
		this.id = id;
	}

	public int getID() {
		return id;
	}

	public DockableFrame getDockableFrame() {
		return (DockableFrame) getSource();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[id=" + id + ", frame=" + getDockableFrame().getKey() + "]";
	}
}
