// Stand-in for JIDE TreeMap's TreeMapField: one column of the model's table; gives a node's value (aggregated for groups).
package com.jidesoft.treemap;

import javax.swing.table.TableModel;

public class TreeMapField {
	private final TreeMapModel<?> model;
	private final int index;

	TreeMapField(TreeMapModel<?> model, int index) {
		this.model = model;
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		TableModel t = model.getTableModel();
		return t == null || index >= t.getColumnCount() ? "" : t.getColumnName(index);
	}

	/** The column class; for Object columns, the class of the first value present. */
	public Class getType() {
		TableModel t = model.getTableModel();
		if (t == null || index >= t.getColumnCount()) {
			return Object.class;
		}
		Class<?> type = t.getColumnClass(index);
		if (type == Object.class) {
			for (int row = 0; row < t.getRowCount(); row++) {
				Object v = t.getValueAt(row, index);
				if (v != null) {
					return v.getClass();
				}
			}
		}
		return type;
	}

	/** A leaf's table value; a group's shared value, or its leaves' values combined by the field's aggregation. */
	public Object getValue(Object node) {
		if (!(node instanceof AbstractTreeMapNode)) {
			return null;
		}
		return model.valueOf((AbstractTreeMapNode) node, this);
	}

	@Override
	public String toString() {
		return getName();
	}
}
