// Stand-in for JIDE's TreeUtils: expanding or collapsing a whole JTree and counting a tree model's leaves.
package com.jidesoft.tree;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public final class TreeUtils {

	private TreeUtils() {
	}

	public static void expandAll(JTree tree) {
		expandAll(tree, true);
	}

	/** expands every row, or with expand false collapses every row */
	public static void expandAll(JTree tree, boolean expand) {
		if (expand) {
			for (int i = 0; i < tree.getRowCount(); i++)
				tree.expandRow(i);
		} else {
			for (int i = tree.getRowCount() - 1; i >= 0; i--)
				tree.collapseRow(i);
		}
	}

	/** the number of leaves below the root */
	public static int getLeafCount(TreeModel model) {
		Object root = model.getRoot();
		if (root == null)
			return 0;
		int count = 0;
		Deque<Object> todo = new ArrayDeque<>();
		todo.push(root);
		while (!todo.isEmpty()) {
			Object node = todo.pop();
			int n = model.getChildCount(node);
			for (int i = 0; i < n; i++) {
				Object child = model.getChild(node, i);
				if (model.isLeaf(child))
					count++;
				else
					todo.push(child);
			}
		}
		return count;
	}
}
