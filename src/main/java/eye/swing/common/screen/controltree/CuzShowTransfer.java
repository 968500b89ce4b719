/*
 * Handles drops of control nodes onto a CuzTreeView's tree, marking the dropped node as shown or
 * hidden in the CuzView's vodel according to the flag fixed at construction. The constructor
 * installs the handler on the tree itself, so creating one wires it up. Drags out of the tree are
 * moves, carrying the selected node through the tools' transferable.
 */
package eye.swing.common.screen.controltree;

import eye.page.stock.ToolTreeVodel;
import eye.util.logging.Log;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Drag and drop on the "shown in results" list: an item dropped there (from the hidden list or the tools) is
 * shown in the results.
 */
public class CuzShowTransfer extends TransferHandler {

	protected final CuzTreeView tree;
	protected final CuzView view;
	private final boolean shown;

	public CuzShowTransfer(CuzTreeView tree, CuzView view) {
		this(tree, view, true);
	}

	CuzShowTransfer(CuzTreeView tree, CuzView view, boolean shown) {
		this.tree = tree;
		this.view = view;
		this.shown = shown;
		tree.tree.setTransferHandler(this);
		// ON_OR_INSERT accepts drops both onto a row and between rows.
		tree.tree.setDropMode(javax.swing.DropMode.ON_OR_INSERT);
	}

	@Override
	public boolean canImport(TransferSupport support) {
		return support.isDataFlavorSupported(ControlTreeVodel.flavor);
	}

	@Override
	public int getSourceActions(JComponent c) {
		return MOVE;
	}

	@Override
	public boolean importData(TransferSupport support) {
		if (!canImport(support)) {
			return false;
		}
		try {
			ControlNode node = (ControlNode) support.getTransferable().getTransferData(ControlTreeVodel.flavor);
			// A plain property from another tree, such as the tools, dropped on the shown list is
			// added as a new prop; variables, nodes under this list's own root, and every drop on
			// the hidden list only toggle visibility.
			if (node instanceof ToolTreeVodel.PropNode && !(node instanceof ToolTreeVodel.VarNode)
					&& node.getRoot() != tree.vodel.root && shown) {
				view.vodel.addProp(((ToolTreeVodel.PropNode) node).prop);
			} else {
				view.vodel.setShown(node, shown);
			}
			return true;
		} catch (Exception e) {
			Log.warning(e);
			return false;
		}
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		return ToolTreeView.createTransferable(c);
	}

}
