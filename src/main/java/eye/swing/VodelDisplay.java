package eye.swing;

import eye.vodel.Vodel;

import javax.swing.JPopupMenu;

/**
 * A component showing a vodel's value that an editor can take over (see S.setEditor).
 */
public interface VodelDisplay {

	Vodel getVodel();

	/** the editor for this display, or null when it cannot be edited */
	default AbstractViewEditor getEditor() {
		return null;
	}

	/** the context menu offered while editing, or null */
	default JPopupMenu createContextMenu() {
		return null;
	}

}
