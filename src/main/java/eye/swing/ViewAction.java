package eye.swing;

import javax.swing.AbstractAction;

/**
 * A menu action of a view; may ask for a separator after it.
 */
public abstract class ViewAction extends AbstractAction {

	public boolean sep;

	public ViewAction() {
	}

	public ViewAction(String name) {
		super(name);
	}

	public boolean hasSep() {
		return sep;
	}

	public ViewAction withSep() {
		sep = true;
		return this;
	}

}
