// Stand-in for JIDE's FilterableTreeModel: a view of a tree model that shows only the nodes its filter keeps (and the parents of kept nodes).
package com.jidesoft.tree;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import com.jidesoft.filter.Filter;

public class FilterableTreeModel extends DefaultTreeModel {

	private TreeModel actual;
	private Filter filter;
	private boolean hideEmptyParentNode;
	private boolean filterEntireTreeImmediately;
	/** the shown children of each node looked at so far */
	private final Map<Object, List<Object>> shown = new IdentityHashMap<>();

	private final TreeModelListener actualListener = new TreeModelListener() {
		@Override
		public void treeNodesChanged(TreeModelEvent e) {
			refresh();
		}

		@Override
		public void treeNodesInserted(TreeModelEvent e) {
			refresh();
		}

		@Override
		public void treeNodesRemoved(TreeModelEvent e) {
			refresh();
		}

		@Override
		public void treeStructureChanged(TreeModelEvent e) {
			refresh();
		}
	};

	public FilterableTreeModel(TreeModel actual) {
		super(null);
		this.actual = actual;
		syncRoot();
		actual.addTreeModelListener(actualListener);
	}

	public TreeModel getActualModel() {
		return actual;
	}

	/** shows another tree through this model */
	public void setActualModel(TreeModel model) {
		if (actual != null)
			actual.removeTreeModelListener(actualListener);
		actual = model;
		actual.addTreeModelListener(actualListener);
		refresh();
	}

	void setFilter(Filter filter) {
		this.filter = filter;
		shown.clear();
	}

	void setHideEmptyParentNode(boolean hide) {
		hideEmptyParentNode = hide;
		shown.clear();
	}

	/** if true, refresh() filters the whole tree at once; otherwise each node's children are filtered when first asked for */
	public void setFilterEntireTreeImmediately(boolean immediately) {
		filterEntireTreeImmediately = immediately;
	}

	public boolean isFilterEntireTreeImmediately() {
		return filterEntireTreeImmediately;
	}

	/** filters again and tells the listeners the tree changed */
	public void refresh() {
		shown.clear();
		syncRoot();
		Object r = getRoot();
		if (filterEntireTreeImmediately && r != null)
			shownChildren(r);
		fireTreeStructureChanged(this, r == null ? null : new Object[] { r }, null, null);
	}

	private void syncRoot() {
		Object r = actual.getRoot();
		root = r instanceof TreeNode ? (TreeNode) r : null;
	}

	private List<Object> shownChildren(Object node) {
		List<Object> list = shown.get(node);
		if (list == null) {
			list = new ArrayList<>();
			int n = actual.getChildCount(node);
			for (int i = 0; i < n; i++) {
				Object child = actual.getChild(node, i);
				if (isShown(child))
					list.add(child);
			}
			shown.put(node, list);
		}
		return list;
	}

	private boolean isShown(Object node) {
		if (filter == null)
			return true;
		if (actual.isLeaf(node))
			return !filter.isValueFiltered(node);
		if (!shownChildren(node).isEmpty())
			return true;
		return !hideEmptyParentNode && !filter.isValueFiltered(node);
	}

	@Override
	public Object getRoot() {
		return actual.getRoot();
	}

	@Override
	public Object getChild(Object parent, int index) {
		return shownChildren(parent).get(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return shownChildren(parent).size();
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (parent == null || child == null)
			return -1;
		List<Object> children = shownChildren(parent);
		for (int i = 0; i < children.size(); i++)
			if (children.get(i) == child)
				return i;
		return -1;
	}

	@Override
	public boolean isLeaf(Object node) {
		return actual.isLeaf(node);
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		actual.valueForPathChanged(path, newValue);
	}
}
