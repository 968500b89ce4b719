package eye.page.stock;

import eye.prop.Prop;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

/**
 * Chooses which variables and properties show in the results ("cuz" they
 * explain why a stock was picked). The choice is kept in the strategy's
 * customize root: one value term per item, disabled when the item is hidden.
 * Variables not listed there are shown.
 */
public class CuzVodel extends Vodel {

	/** name of the customize root in the strategy */
	public static final String ROOT_NAME = "cuz";

	public final CuzTreeVodel show;

	public final CuzTreeVodel hide;

	private RootTermVodel cuzRoot;

	public CuzVodel() {
		setLabel("Results Columns");
		show = add(new CuzTreeVodel());
		show.setLabel("Shown in results");
		hide = add(new CuzTreeVodel());
		hide.setLabel("Hidden from results");
	}

	/** shows a property in the results */
	public void addProp(Prop prop) {
		ValueTermVodel item = findItem(prop);
		// loadFromRoot must have run first: cuzRoot is used here without a null check.
		if (item == null) {
			item = new ValueTermVodel();
			item.setValue(prop, true);
			cuzRoot.add(item);
		}
		setShown(item, true);
	}

	/** keeps the trees in step with a variable that changed */
	public void checkVar(TermVodel term) {
		// Unnamed, local and root terms never get a node.
		if (cuzRoot == null || term.getName() == null || term.isLocal() || term.isRootTerm()) {
			return;
		}
		// A variable that died or left the variable roots loses its node in both trees.
		if (!term.isLive() || term.getRootTerm() == null || !term.getRootTerm().isVarRoot()) {
			removeNodes(term);
			return;
		}
		if (findNode(show, term) == null && findNode(hide, term) == null) {
			ValueTermVodel item = findItem(term);
			// A variable with no item in the customize root is shown.
			boolean shown = item == null || item.isEnabled();
			(shown ? show : hide).addNode(show.new VarNode(term));
			refresh(VodelRefreshEvent.DATA);
		}
	}

	/** rebuilds both trees from the strategy */
	public void loadFromRoot(StrategyVodel strategy) {
		cuzRoot = null;
		// If several customize roots exist, the last one is used.
		for (RootTermVodel root : strategy.getRootTerms()) {
			if (root.op == Ops.CUZ_ROOT) {
				cuzRoot = root;
			}
		}
		if (cuzRoot == null) {
			// A strategy without one gets an empty root, so later changes have somewhere to go.
			cuzRoot = new RootTermVodel(ROOT_NAME, Ops.CUZ_ROOT.getLabel(), null, Ops.CUZ_ROOT);
			strategy.add(cuzRoot);
		}
		show.clear();
		hide.clear();
		for (TermVodel child : cuzRoot.iter()) {
			Object value = child.getValue();
			// Items kept in the root decide the tree: enabled ones are shown, disabled hidden;
			// values of other kinds get no node.
			CuzTreeVodel tree = child.isEnabled() ? show : hide;
			if (value instanceof Prop) {
				tree.addNode(show.new PropNode((Prop) value));
			} else if (value instanceof TermVodel) {
				tree.addNode(show.new VarNode((TermVodel) value));
			}
		}
		// Then every named variable without an item is shown by default.
		for (RootTermVodel root : strategy.getRootTerms()) {
			if (root.isVarRoot()) {
				for (TermVodel var : root.iter()) {
					if (var.getName() != null && findItem(var) == null) {
						show.addNode(show.new VarNode(var));
					}
				}
			}
		}
		refresh(VodelRefreshEvent.DATA);
	}

	/**
	 * moves the item of the node (a variable or property node) to the shown or
	 * hidden tree
	 */
	public void setShown(ControlNode node, boolean shown) {
		Object target = node instanceof ToolTreeVodel.VarNode ? ((ToolTreeVodel.VarNode) node).vodel
				: node instanceof ToolTreeVodel.PropNode ? ((ToolTreeVodel.PropNode) node).prop : null;
		if (target == null) {
			return;
		}
		ValueTermVodel item = findItem(target);
		if (item == null) {
			item = new ValueTermVodel();
			item.setValue(target, true);
			cuzRoot.add(item);
		}
		setShown(item, shown);
	}

	private ValueTermVodel findItem(Object target) {
		if (cuzRoot == null) {
			return null;
		}
		for (TermVodel child : cuzRoot.iter()) {
			// Matched by identity, so an equal but different object is not found.
			if (child instanceof ValueTermVodel && child.getValue() == target) {
				return (ValueTermVodel) child;
			}
		}
		return null;
	}

	private ControlNode findNode(CuzTreeVodel tree, Object target) {
		for (int i = 0; i < tree.root.getChildCount(); i++) {
			ControlNode node = tree.root.getChildAt(i);
			if (node instanceof ToolTreeVodel.VarNode && ((ToolTreeVodel.VarNode) node).vodel == target
					|| node instanceof ToolTreeVodel.PropNode && ((ToolTreeVodel.PropNode) node).prop == target) {
				return node;
			}
		}
		return null;
	}

	private void removeNodes(Object target) {
		// Removing from both trees keeps an item in one tree only.
		for (CuzTreeVodel tree : new CuzTreeVodel[] { show, hide }) {
			ControlNode node = findNode(tree, target);
			if (node != null) {
				node.removeFromParent();
				tree.refresh(VodelRefreshEvent.DATA);
			}
		}
	}

	private void setShown(ValueTermVodel item, boolean shown) {
		// The item is disabled, not removed, so the hidden choice stays in the strategy.
		item.setEnabled(shown);
		Object target = item.getValue();
		removeNodes(target);
		CuzTreeVodel tree = shown ? show : hide;
		if (target instanceof Prop) {
			tree.addNode(show.new PropNode((Prop) target));
		} else if (target instanceof TermVodel) {
			tree.addNode(show.new VarNode((TermVodel) target));
		}
		Env.getPage().setDirty(true);
		refresh(VodelRefreshEvent.DATA);
	}

	/**
	 * One of the two lists of result columns.
	 */
	public static class CuzTreeVodel extends ToolTreeVodel {

		public CuzTreeVodel() {
			searchHint = "Search result columns";
		}

		/** removes all nodes */
		public void clear() {
			root.removeAllChildren();
			// Reloading the source makes the view drop the removed nodes.
			getSource().reload();
		}

		@Override
		public void initData() {
			// holds only the page's result columns, not the tools
		}
	}
}
