// Stand-in for JIDE TreeMap's DefaultTreeMapView: lays out the model's tree as nested tiles (groups with headers) and paints them.
package com.jidesoft.treemap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class DefaultTreeMapView<N extends AbstractTreeMapNode> extends TreeMapView<N> {
	private static final int PAD = 2;

	private final Map<AbstractTreeMapNode, Rectangle2D> bounds = new IdentityHashMap<>();
	private final Map<AbstractTreeMapNode, Rectangle2D> headers = new IdentityHashMap<>();
	private final List<AbstractTreeMapNode> paintOrder = new ArrayList<>();
	private AbstractTreeMapNode layoutRoot;
	private Dimension layoutSize;
	private AbstractTreeMapNode rollover;

	public DefaultTreeMapView(TreeMap<N> treeMap) {
		super(treeMap);
		setOpaque(true);
		setToolTip(new DefaultTreeMapToolTip(this));
	}

	@Override
	@SuppressWarnings("unchecked")
	public N getNode(Point point) {
		ensureLayout();
		AbstractTreeMapNode found = null;
		for (AbstractTreeMapNode node : paintOrder) {
			Rectangle2D r = bounds.get(node);
			if (node.getLevel() > 0 && r.contains(point)) {
				found = node;
			}
		}
		return (N) found;
	}

	@Override
	void setRolloverNode(AbstractTreeMapNode node) {
		if (node != rollover) {
			rollover = node;
			repaint();
		}
	}

	@Override
	void modelChanged() {
		layoutRoot = null;
		rollover = null;
		if (getToolTip() != null) {
			getToolTip().hideTip();
		}
		repaint();
	}

	private void ensureLayout() {
		AbstractTreeMapNode root = getTreeMap().getModel().getRoot();
		if (root == layoutRoot && getSize().equals(layoutSize)) {
			return;
		}
		bounds.clear();
		headers.clear();
		paintOrder.clear();
		layoutRoot = root;
		layoutSize = getSize();
		Insets in = getInsets();
		layout(root, new Rectangle2D.Double(in.left, in.top, Math.max(0, getWidth() - in.left - in.right),
				Math.max(0, getHeight() - in.top - in.bottom)));
	}

	private void layout(AbstractTreeMapNode node, Rectangle2D r) {
		bounds.put(node, r);
		paintOrder.add(node);
		List<AbstractTreeMapNode> children = node.getChildren();
		if (node.isLeaf() || children.isEmpty()) {
			return;
		}
		Rectangle2D inner = r;
		if (node.getLevel() > 0) {
			int header = getFontMetrics(headerFont(node)).getHeight() + 2;
			if (r.getHeight() > 2 * header && r.getWidth() > 4 * PAD) {
				headers.put(node, new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), header));
				inner = new Rectangle2D.Double(r.getX() + PAD, r.getY() + header, r.getWidth() - 2 * PAD,
						r.getHeight() - header - PAD);
			} else if (r.getWidth() > 4 * PAD && r.getHeight() > 4 * PAD) {
				inner = new Rectangle2D.Double(r.getX() + PAD, r.getY() + PAD, r.getWidth() - 2 * PAD,
						r.getHeight() - 2 * PAD);
			}
		}
		double[] sizes = new double[children.size()];
		for (int i = 0; i < sizes.length; i++) {
			sizes[i] = children.get(i).size;
		}
		Rectangle2D[] tiles = getTreeMap().getAlgorithm().layout(sizes, inner);
		for (int i = 0; i < sizes.length; i++) {
			layout(children.get(i), tiles[i]);
		}
	}

	private Font headerFont(AbstractTreeMapNode group) {
		Font f = getTreeMap().getModel().headerFont(group);
		return f != null ? f : getFont().deriveFont(Font.BOLD);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			Color groupColor = getBackground() != null ? getBackground() : TreeMap.DEFAULT_BACKGROUND;
			if (isOpaque()) {
				g2.setColor(groupColor);
				g2.fillRect(0, 0, getWidth(), getHeight());
			}
			ensureLayout();
			TreeMap<N> treeMap = getTreeMap();
			Rendering rendering = RenderingFactory.getInstance().getRendering();
			for (AbstractTreeMapNode node : paintOrder) {
				Rectangle2D r = bounds.get(node);
				if (r.getWidth() < 0.5 || r.getHeight() < 0.5) {
					continue;
				}
				if (node.isLeaf()) {
					Color color = treeMap.getModel().colorOf(node);
					rendering.fill(g2, r, color, treeMap.getLightSourceAmbient(), treeMap.getLightSourceX());
					g2.setStroke(new BasicStroke(1f));
					g2.setColor(groupColor);
					g2.draw(r);
					if (getLabelRenderer() != null) {
						Shape clip = g2.getClip();
						g2.clip(r);
						getLabelRenderer().paintLabel(g2, this, node, r, color);
						g2.setClip(clip);
					}
				} else if (node.getLevel() > 0) {
					g2.setColor(groupColor);
					g2.fill(r);
					Rectangle2D header = headers.get(node);
					if (header != null) {
						paintHeader(g2, node, header);
					}
				}
			}
			if (rollover != null && bounds.containsKey(rollover)) {
				g2.setStroke(new BasicStroke(2f));
				g2.setColor(Color.white);
				g2.draw(bounds.get(rollover));
			}
		} finally {
			g2.dispose();
		}
	}

	private void paintHeader(Graphics2D g2, AbstractTreeMapNode node, Rectangle2D header) {
		Font font = headerFont(node);
		Color foreground = getTreeMap().getHeaderForegroundColor();
		Shape clip = g2.getClip();
		g2.clip(header);
		if (getHeaderRenderer() != null) {
			getHeaderRenderer().paintHeader(g2, this, node, header, font, foreground);
		} else {
			String text = node.getLabelName();
			if (text != null) {
				g2.setFont(font);
				FontMetrics fm = g2.getFontMetrics();
				g2.setColor(foreground);
				g2.drawString(text, (float) header.getX() + 3, (float) (header.getY() + 1 + fm.getAscent()));
			}
		}
		g2.setClip(clip);
	}
}
