// Stand-in for JIDE TreeMap's TreeMapModel: builds a tree of group and leaf nodes from a table, with sizes, colours and labels from chosen columns.
package com.jidesoft.treemap;

import com.jidesoft.colormap.MutableColorMap;
import com.jidesoft.colormap.SimpleColorMap;
import com.jidesoft.interval.ClosedInterval;
import com.jidesoft.palette.FixedPalette;
import com.jidesoft.palette.InterpolatedPalette;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class TreeMapModel<N extends AbstractTreeMapNode> {
	static final Color NO_COLOR = new Color(0x9aa5b1);

	private TableModel tableModel;
	private final TableModelListener tableListener = e -> invalidate();
	private final TreeMapSettings settings = new TreeMapSettings();
	private final Map<Integer, TreeMapField> fields = new HashMap<>();
	private final List<ChangeListener> listeners = new ArrayList<>();
	private int[] groupBy = new int[0];
	private int[] labels = new int[0];
	private int sizeIndex = -1;
	private int colorIndex = -1;
	private String backgroundName;
	private AbstractTreeMapNode root;

	public TreeMapModel() {
		settings.listen(this::fireChanged, this::invalidate);
	}

	public TreeMapModel(TableModel tableModel) {
		this();
		setTableModel(tableModel);
	}

	public TableModel getTableModel() {
		return tableModel;
	}

	/** Shows another table; the tree is rebuilt from it, and again whenever it fires a change. */
	public void setTableModel(TableModel tableModel) {
		if (this.tableModel != null) {
			this.tableModel.removeTableModelListener(tableListener);
		}
		this.tableModel = tableModel;
		if (tableModel != null) {
			tableModel.addTableModelListener(tableListener);
		}
		invalidate();
	}

	@SuppressWarnings("unchecked")
	public N getRoot() {
		if (root == null) {
			root = build();
		}
		return (N) root;
	}

	public TreeMapSettings getSettings() {
		return settings;
	}

	/** The field of a table column, or null when there is no such column. */
	public TreeMapField getTreeMapField(int index) {
		if (tableModel == null || index < 0 || index >= tableModel.getColumnCount()) {
			return null;
		}
		return fields.computeIfAbsent(index, i -> new TreeMapField(this, i));
	}

	/** Hook: the leaf node for a table row. */
	protected AbstractTreeMapNode createLeafNode(int row) {
		return new Node();
	}

	/** Hook: the colour map of a colouring field that has none; here blue to red over the column's numbers. */
	public MutableColorMap createDefaultColorMap(TreeMapField field) {
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (int row = 0; tableModel != null && row < tableModel.getRowCount(); row++) {
			Object v = tableModel.getValueAt(row, field.getIndex());
			if (v instanceof Number && Double.isFinite(((Number) v).doubleValue())) {
				min = Math.min(min, ((Number) v).doubleValue());
				max = Math.max(max, ((Number) v).doubleValue());
			}
		}
		if (min > max) {
			return null;
		}
		return new SimpleColorMap(new ClosedInterval(min, max - min),
				new InterpolatedPalette(new FixedPalette(new Color(0x2c7bb6), new Color(0xffffbf), new Color(0xd7191c))));
	}

	// ---- choices made through TreeMap

	void setGroupBy(int... columns) {
		groupBy = columns == null ? new int[0] : columns.clone();
		invalidate();
	}

	void setLabels(int... columns) {
		labels = columns == null ? new int[0] : columns.clone();
		fireChanged();
	}

	void setSizeIndex(int column) {
		sizeIndex = column;
		invalidate();
	}

	void setColorIndex(int column) {
		colorIndex = column;
		fireChanged();
	}

	void setBackgroundName(String name) {
		backgroundName = name;
		fireChanged();
	}

	void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}

	/** Drops the tree; it is built again when next asked for. */
	void invalidate() {
		root = null;
		fireChanged();
	}

	private void fireChanged() {
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : new ArrayList<>(listeners)) {
			l.stateChanged(e);
		}
	}

	// ---- building

	private AbstractTreeMapNode build() {
		Node top = new Node();
		top.model = this;
		if (tableModel == null) {
			return top;
		}
		List<AbstractTreeMapNode> leaves = new ArrayList<>();
		int rows = tableModel.getRowCount();
		for (int row = 0; row < rows; row++) {
			AbstractTreeMapNode leaf = createLeafNode(row);
			if (leaf != null) {
				leaf.model = this;
				leaf.row = row;
				leaf.level = groupBy.length + 1;
				leaf.children.clear();
				leaf.size = leafSize(row);
				leaves.add(leaf);
			}
		}
		group(top, leaves, 0);
		return top;
	}

	private void group(AbstractTreeMapNode parent, List<AbstractTreeMapNode> nodes, int depth) {
		int column = depth < groupBy.length ? groupBy[depth] : -1;
		if (column < 0 || column >= tableModel.getColumnCount()) {
			for (AbstractTreeMapNode n : nodes) {
				n.parent = parent;
				parent.children.add(n);
			}
			order(parent.children, sizeIndex);
		} else {
			Map<Object, List<AbstractTreeMapNode>> groups = new LinkedHashMap<>();
			for (AbstractTreeMapNode n : nodes) {
				groups.computeIfAbsent(tableModel.getValueAt(n.row, column), k -> new ArrayList<>()).add(n);
			}
			for (Map.Entry<Object, List<AbstractTreeMapNode>> e : groups.entrySet()) {
				Node g = new Node();
				g.model = this;
				g.parent = parent;
				g.level = depth + 1;
				g.groupIndex = column;
				g.groupValue = e.getKey();
				parent.children.add(g);
				group(g, e.getValue(), depth + 1);
			}
			order(parent.children, column);
		}
		for (AbstractTreeMapNode n : parent.children) {
			parent.size += n.size;
		}
	}

	private void order(List<AbstractTreeMapNode> siblings, int column) {
		Ordering ordering = settings.getFieldSettings(getTreeMapField(column)).getOrdering();
		if (ordering != null) {
			ordering.order(siblings);
		}
	}

	private double leafSize(int row) {
		if (sizeIndex < 0 || sizeIndex >= tableModel.getColumnCount()) {
			return 1;
		}
		Object v = tableModel.getValueAt(row, sizeIndex);
		double d = v instanceof Number ? ((Number) v).doubleValue() : 0;
		return Double.isFinite(d) && d > 0 ? d : 0;
	}

	// ---- values, labels and colours of nodes

	Object valueOf(AbstractTreeMapNode node, TreeMapField field) {
		int column = field.getIndex();
		if (tableModel == null || column >= tableModel.getColumnCount()) {
			return null;
		}
		if (node.isLeaf()) {
			return node.row < tableModel.getRowCount() ? tableModel.getValueAt(node.row, column) : null;
		}
		if (node.groupIndex == column) {
			return node.groupValue;
		}
		List<Object> values = new ArrayList<>();
		collect(node, column, values);
		if (Number.class.isAssignableFrom(field.getType())) {
			double[] numbers = values.stream().filter(v -> v instanceof Number).mapToDouble(v -> ((Number) v).doubleValue())
					.filter(d -> !Double.isNaN(d)).toArray();
			Aggregation aggregation = settings.getFieldSettings(field).getAggregation();
			return numbers.length == 0 || aggregation == null ? null : aggregation.aggregate(numbers);
		}
		Object first = values.isEmpty() ? null : values.get(0);
		for (Object v : values) {
			if (!Objects.equals(v, first)) {
				return null;
			}
		}
		return first;
	}

	private void collect(AbstractTreeMapNode node, int column, List<Object> values) {
		if (node.isLeaf()) {
			if (node.row < tableModel.getRowCount()) {
				values.add(tableModel.getValueAt(node.row, column));
			}
		} else {
			for (AbstractTreeMapNode child : node.children) {
				collect(child, column, values);
			}
		}
	}

	String leafLabel(AbstractTreeMapNode leaf) {
		if (tableModel == null || leaf.row >= tableModel.getRowCount()) {
			return "";
		}
		StringBuilder b = new StringBuilder();
		for (int column : labels) {
			if (column >= 0 && column < tableModel.getColumnCount()) {
				Object v = tableModel.getValueAt(leaf.row, column);
				if (v != null) {
					b.append(b.length() == 0 ? "" : " ").append(v);
				}
			}
		}
		if (b.length() == 0 && backgroundName != null) {
			for (int column = 0; column < tableModel.getColumnCount(); column++) {
				if (backgroundName.equals(tableModel.getColumnName(column))) {
					Object v = tableModel.getValueAt(leaf.row, column);
					return v == null ? "" : String.valueOf(v);
				}
			}
		}
		return b.toString();
	}

	/** The colour of a node from the colouring field's colour map. */
	Color colorOf(AbstractTreeMapNode node) {
		TreeMapField field = getTreeMapField(colorIndex);
		if (field == null) {
			return NO_COLOR;
		}
		TreeMapFieldSettings fs = settings.getFieldSettings(field);
		MutableColorMap map = fs.getColorMap();
		if (map == null) {
			map = createDefaultColorMap(field);
			fs.colorMap = map;
		}
		Color c = map == null ? null : map.getColor(field.getValue(node));
		return c == null ? NO_COLOR : c;
	}

	/** The header font of a group: its grouping field's setting. */
	java.awt.Font headerFont(AbstractTreeMapNode group) {
		return settings.getFieldSettings(getTreeMapField(group.groupIndex)).getHeaderFont();
	}

	static final class Node extends AbstractTreeMapNode {
	}
}
