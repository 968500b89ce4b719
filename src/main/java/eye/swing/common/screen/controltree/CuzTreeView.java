package eye.swing.common.screen.controltree;

import eye.page.stock.CuzVodel;

/**
 * One of the two lists of the results columns panel: the items shown in results, or those hidden.
 */
public class CuzTreeView extends ControlTreeView<CuzVodel.CuzTreeVodel> {

	@Override
	public void display() {
		super.display();
		setCellRenderer();
		tree.setDragEnabled(true);
	}

	/** shows the trees' current content */
	@Override
	public void refresh() {
		if (tree != null) {
			refreshData();
		}
		super.refresh();
	}

}
