// Stand-in for JIDE TreeMap's AbstractTreeMapNode: a node of the tree a TreeMapModel builds (a group, or a leaf for one table row).
package com.jidesoft.treemap;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTreeMapNode {
	TreeMapModel<?> model;
	AbstractTreeMapNode parent;
	final List<AbstractTreeMapNode> children = new ArrayList<>();
	int row = -1;
	int level;
	/** For a group: the grouping column and the value its rows share. */
	int groupIndex = -1;
	Object groupValue;
	/** Sum of the sizes of the leaves below (a leaf's own size). */
	double size;

	protected AbstractTreeMapNode() {
	}

	protected AbstractTreeMapNode(int row) {
		this.row = row;
	}

	public List<AbstractTreeMapNode> getChildren() {
		return children;
	}

	public int getChildCount() {
		return children.size();
	}

	public AbstractTreeMapNode getParent() {
		return parent;
	}

	/** A group's shared value as text; for a leaf, its label fields (or its name field). */
	public String getLabelName() {
		if (isLeaf()) {
			return model == null ? null : model.leafLabel(this);
		}
		return groupValue == null ? "" : String.valueOf(groupValue);
	}

	/** 0 for the root, 1 for the first grouping level, and one more than the last grouping level for leaves. */
	public int getLevel() {
		return level;
	}

	/** The table row of a leaf, -1 for a group. */
	public int getRow() {
		return row;
	}

	public boolean isLeaf() {
		return row >= 0;
	}

	@Override
	public String toString() {
		return getLabelName() + (isLeaf() ? " [row " + row + "]" : " (" + children.size() + ")");
	}
}
