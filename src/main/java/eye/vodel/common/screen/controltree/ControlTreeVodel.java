package eye.vodel.common.screen.controltree;

import eye.vodel.Vodel;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.tree.DefaultTreeModel;

/**
 * A searchable tree of items (the tools, the explorer of saved records...) the user picks from or drags into an
 * editor.
 */
public class ControlTreeVodel extends Vodel {

	/** how a node is drawn and what picking it does */
	public static enum Style {
		op, opRoot, actionRoot, newItem, property, propertyRoot, institutionalOp, institutionalProperty, var
	}

	/** the top of the tree */
	public static class RootNode extends ControlNode {
		public RootNode() {
			super(Style.actionRoot);
		}

		/** the leaves of the tree, depth first */
		@SuppressWarnings("unchecked")
		public <N extends ControlNode> Iterator<N> leafIterator() {
			List<N> leaves = new ArrayList<N>();
			Enumeration<?> nodes = depthFirstEnumeration();
			while (nodes.hasMoreElements()) {
				ControlNode next = (ControlNode) nodes.nextElement();
				if (next.isLeaf() && next != this) {
					leaves.add((N) next);
				}
			}
			return leaves.iterator();
		}

		/**
		 * Runs the action on every node below the root, depth first, until it returns false.
		 */
		public void apply(Predicate<ControlNode> action) {
			Enumeration<?> nodes = preorderEnumeration();
			nodes.nextElement(); // the root itself
			while (nodes.hasMoreElements()) {
				if (!action.test((ControlNode) nodes.nextElement())) {
					return;
				}
			}
		}
	}

	/** how a dragged node is handed over */
	public static DataFlavor flavor;

	public final RootNode root = new RootNode();

	/** search text the tree starts with, if any */
	public String filter;

	/** shown in the empty search box */
	public String searchHint = "Search";

	private DefaultTreeModel source;

	public void addNode(ControlNode node) {
		root.add(node);
	}

	public DefaultTreeModel getSource() {
		if (source == null) {
			source = new DefaultTreeModel(root);
		}
		return source;
	}

	/**
	 * Marks the nodes the search text finds (see {@link ControlNode#isIncluded()}).
	 * 
	 * @param startsWith match only words starting with the text
	 * @param regex the text is a regular expression
	 */
	public void updateSearch(String text, boolean startsWith, boolean regex) {
		String search = text == null ? "" : text.trim().toLowerCase();
		Pattern pattern = null;
		if (regex && !search.isEmpty()) {
			try {
				pattern = Pattern.compile(search, Pattern.CASE_INSENSITIVE);
			} catch (PatternSyntaxException e) {
				pattern = Pattern.compile(Pattern.quote(search));
			}
		}
		filter = text;
		for (int i = 0; i < root.getChildCount(); i++) {
			root.getChildAt(i).search(search, pattern, startsWith);
		}
	}
}
