// Stand-in for JIDE's QuickTreeFilterField: a search field that filters a tree model through its FilterableTreeModel.
package com.jidesoft.tree;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import com.jidesoft.filter.Filter;
import com.jidesoft.grid.QuickFilterField;

public class QuickTreeFilterField extends QuickFilterField {

	private final TreeModel treeModel;
	private final FilterableTreeModel displayModel;
	private final Filter filter;
	private JTree tree;
	private boolean hideEmptyParentNode;

	public QuickTreeFilterField(TreeModel model) {
		treeModel = model;
		displayModel = createDisplayTreeModel(model);
		filter = createFilter();
		displayModel.setFilter(filter);
	}

	/** the model the tree shows: the filtered view of the given one */
	protected FilterableTreeModel createDisplayTreeModel(TreeModel model) {
		return new FilterableTreeModel(model);
	}

	public TreeModel getTreeModel() {
		return treeModel;
	}

	public FilterableTreeModel getDisplayTreeModel() {
		return displayModel;
	}

	public boolean isHideEmptyParentNode() {
		return hideEmptyParentNode;
	}

	/** if true, a parent none of whose children are kept is hidden too */
	public void setHideEmptyParentNode(boolean hide) {
		if (hide == hideEmptyParentNode)
			return;
		hideEmptyParentNode = hide;
		displayModel.setHideEmptyParentNode(hide);
		displayModel.refresh();
	}

	public JTree getTree() {
		return tree;
	}

	/** the tree that shows the display model */
	public void setTree(JTree tree) {
		this.tree = tree;
		if (tree != null && tree.getModel() != displayModel)
			tree.setModel(displayModel);
	}

	@Override
	public void applyFilter(String text) {
		if (filter instanceof FieldFilter)
			((FieldFilter) filter).setSearchingText(text);
		displayModel.refresh();
	}
}
