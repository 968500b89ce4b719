package eye.swing.common.screen.controltree;

import eye.page.stock.LoadTreeVodel;

import java.util.ArrayList;

/**
 * A tree of saved records to open: firing a record (double click, Enter) makes it the vodel's value.
 */
public class LoadTreeView<V extends LoadTreeVodel> extends ControlTreeView<V> {

	@Override
	public void display() {
		super.display();
		setCellRenderer();
		actionListeners = new ArrayList<>();
		actionListeners.add(node -> {
			if (node instanceof LoadTreeVodel.LoadNode && !((LoadTreeVodel.LoadNode) node).isFolder()) {
				onLoad((LoadTreeVodel.LoadNode) node);
			}
		});
	}

	/** a record was chosen */
	protected void onLoad(LoadTreeVodel.LoadNode node) {
		vodel.setValue(node, true);
	}

}
