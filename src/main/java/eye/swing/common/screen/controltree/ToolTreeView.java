package eye.swing.common.screen.controltree;

import eye.page.stock.ToolTreeVodel;
import eye.prop.Prop;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.layout.CC;

/**
 * The tools: operators and properties to insert into the editor, by click (through the concierge) or drag.
 */
public class ToolTreeView extends ControlTreeView<ToolTreeVodel> {

	/** which part of the tools is offered */
	public enum Show {
		all, ops, props
	}

	public final Show showAll = Show.all;
	public final Show showOps = Show.ops;
	public final Show showProps = Show.props;
	public Show selected = Show.all;

	private ConciergeView current;
	private CuzView showIn;

	/** carries the control node selected in the tree in a drag; null when none */
	public static Transferable createTransferable(JComponent c) {
		TreePath path = ((JTree) c).getSelectionPath();
		if (path == null || !(path.getLastPathComponent() instanceof ControlNode)) {
			return null;
		}
		final ControlNode node = (ControlNode) path.getLastPathComponent();
		return new Transferable() {
			@Override
			public Object getTransferData(DataFlavor flavor) {
				return node;
			}

			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { ControlTreeVodel.flavor };
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return ControlTreeVodel.flavor.equals(flavor);
			}
		};
	}

	@Override
	public void display() {
		super.display();
		setCellRenderer();
		actionListeners = new ArrayList<>();
		actionListeners.add(node -> {
			if (current != null) {
				current.onFire(node);
			}
		});
		tree.setDragEnabled(true);
		tree.setTransferHandler(new TransferHandler() {
			@Override
			public int getSourceActions(JComponent c) {
				return COPY;
			}

			@Override
			protected Transferable createTransferable(JComponent c) {
				return ToolTreeView.createTransferable(c);
			}
		});
	}

	/** offers the operators (for op) or the properties (otherwise) to insert */
	public void insertProp(ControlTreeVodel.Style style) {
		selected = style == ControlTreeVodel.Style.op ? showOps : showProps;
		update();
		searchBox.getTextField().requestFocus();
	}

	/** back to all tools, no search */
	public void reset() {
		selected = showAll;
		searchBox.setSearchingText("");
		update();
	}

	/** the concierge that handles clicks on the tools; null when none */
	public void setCurrent(ConciergeView current) {
		this.current = current;
	}

	/** the results columns panel a property can be shown in */
	public void setShowIn(CuzView showIn) {
		if (this.showIn != null && this.showIn != showIn && this.showIn.getParent() == this) {
			remove(this.showIn);
		}
		this.showIn = showIn;
		if (showIn != null && showIn.getParent() != this) {
			add(showIn, new CC().newline().spanX().growX());
			refresh();
		}
	}

	/** selects the node of the property and describes it */
	public void showProp(Prop prop) {
		ControlNode node = find(getDisplayRoot(), prop);
		if (node != null) {
			selectNode(node);
			displayToolTip(node);
		}
	}

	/** filter and open the tree again for the current choice */
	public void update() {
		displaySource.refresh();
		ControlTreeVodel.RootNode root = getDisplayRoot();
		for (int i = 0; i < root.getChildCount(); i++) {
			ControlNode child = (ControlNode) root.getChildAt(i);
			boolean isOps = child.style == ControlTreeVodel.Style.opRoot || child.style == ControlTreeVodel.Style.op;
			boolean open = selected == Show.all ? child.isUserOpened() : (selected == Show.ops) == isOps;
			TreePath path = new TreePath(((javax.swing.tree.DefaultTreeModel) tree.getModel()).getPathToRoot(child));
			if (open) {
				tree.expandPath(path);
			} else {
				tree.collapsePath(path);
			}
		}
	}

	private static ControlNode find(TreeNode node, Prop prop) {
		if (node instanceof ToolTreeVodel.PropNode && ((ToolTreeVodel.PropNode) node).prop == prop) {
			return (ControlNode) node;
		}
		if (node instanceof ToolTreeVodel.OpNode && ((ToolTreeVodel.OpNode) node).op == prop) {
			return (ControlNode) node;
		}
		Enumeration<? extends TreeNode> children = node.children();
		while (children.hasMoreElements()) {
			ControlNode found = find(children.nextElement(), prop);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

}
