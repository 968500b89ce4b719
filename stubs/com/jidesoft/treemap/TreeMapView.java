// Stand-in for JIDE TreeMap's TreeMapView: the component showing a TreeMap's tiles, with its renderers and tool-tip.
package com.jidesoft.treemap;

import java.awt.Point;

import javax.swing.JComponent;

public abstract class TreeMapView<N extends AbstractTreeMapNode> extends JComponent {
	private final TreeMap<N> treeMap;
	private DefaultTreeMapToolTip toolTip;
	private TreeMapLabelRenderer labelRenderer = new DefaultTreeMapLabelRenderer();
	private TreeMapHeaderRenderer headerRenderer;

	protected TreeMapView(TreeMap<N> treeMap) {
		this.treeMap = treeMap;
	}

	public TreeMap<N> getTreeMap() {
		return treeMap;
	}

	public void setToolTip(DefaultTreeMapToolTip toolTip) {
		if (this.toolTip != null) {
			this.toolTip.hideTip();
		}
		this.toolTip = toolTip;
	}

	public DefaultTreeMapToolTip getToolTip() {
		return toolTip;
	}

	public TreeMapLabelRenderer getLabelRenderer() {
		return labelRenderer;
	}

	public void setLabelRenderer(TreeMapLabelRenderer labelRenderer) {
		this.labelRenderer = labelRenderer;
		repaint();
	}

	/** The header renderer; null paints the default header (the group's label). */
	public TreeMapHeaderRenderer getHeaderRenderer() {
		return headerRenderer;
	}

	public void setHeaderRenderer(TreeMapHeaderRenderer headerRenderer) {
		this.headerRenderer = headerRenderer;
		repaint();
	}

	/** The deepest node shown at a point (a group when the point is on its header), or null. */
	public abstract N getNode(Point point);

	abstract void setRolloverNode(AbstractTreeMapNode node);

	abstract void modelChanged();
}
