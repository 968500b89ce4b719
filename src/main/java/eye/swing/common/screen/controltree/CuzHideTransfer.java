package eye.swing.common.screen.controltree;

/**
 * Drag and drop on the "hidden from results" list: an item dropped there is hidden from the results.
 */
public class CuzHideTransfer extends CuzShowTransfer {

	public CuzHideTransfer(CuzTreeView tree, CuzView view) {
		super(tree, view, false);
	}

}
