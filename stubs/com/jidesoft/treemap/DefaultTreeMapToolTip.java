// Stand-in for JIDE TreeMap's DefaultTreeMapToolTip: a panel shown in a popup beside the node under the mouse, filled by its renderer.
package com.jidesoft.treemap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

public class DefaultTreeMapToolTip extends JPanel {
	private final TreeMapView<?> view;
	private ToolTipTreeMapRenderer<?> renderer = new FieldsRenderer();
	private Popup popup;
	private AbstractTreeMapNode node;
	private BufferedImage content;

	public DefaultTreeMapToolTip(TreeMapView<?> view) {
		super(new BorderLayout());
		this.view = view;
		setOpaque(true);
		setBackground(new Color(0xffffe1));
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray),
				BorderFactory.createEmptyBorder(3, 3, 3, 3)));
	}

	public void setRenderer(ToolTipTreeMapRenderer<?> renderer) {
		this.renderer = renderer;
	}

	public ToolTipTreeMapRenderer<?> getRenderer() {
		return renderer;
	}

	/** Shows the tool-tip of a node near a point of the view (hides it for null). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void showFor(AbstractTreeMapNode node, Point viewPoint) {
		if (node == this.node) {
			return;
		}
		hideTip();
		this.node = node;
		if (node == null || renderer == null || !view.isShowing()) {
			return;
		}
		Insets in = getInsets();
		int width = Math.max(200, view.getWidth());
		int height = Math.max(100, view.getHeight());
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(getFont());
		Rectangle r;
		try {
			r = ((ToolTipTreeMapRenderer) renderer).drawToolTip(g, view, view.getTreeMap().getModel(), node, width,
					in.left, in.top);
		} finally {
			g.dispose();
		}
		if (r == null) {
			return;
		}
		content = image;
		Dimension size = new Dimension(r.width + in.left + in.right, r.height + in.top + in.bottom);
		setPreferredSize(size);
		setSize(size);
		Point p = new Point(viewPoint);
		SwingUtilities.convertPointToScreen(p, view);
		Rectangle screen = screenBounds();
		int x = p.x + 16;
		int y = p.y + 16;
		if (x + size.width > screen.x + screen.width) {
			x = Math.max(screen.x, p.x - size.width - 8);
		}
		if (y + size.height > screen.y + screen.height) {
			y = Math.max(screen.y, p.y - size.height - 8);
		}
		popup = PopupFactory.getSharedInstance().getPopup(view, this, x, y);
		popup.show();
	}

	void hideTip() {
		if (popup != null) {
			popup.hide();
			popup = null;
		}
		node = null;
		content = null;
	}

	private Rectangle screenBounds() {
		GraphicsConfiguration gc = view.getGraphicsConfiguration();
		return gc == null ? new Rectangle(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE) : gc.getBounds();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (content != null) {
			g.drawImage(content, 0, 0, null);
		}
	}

	/** Default content: the node's label and the values of the fields shown in pop-ups. */
	private static final class FieldsRenderer implements ToolTipTreeMapRenderer<AbstractTreeMapNode> {
		private static final int MAX_LINES = 20;

		@Override
		public Rectangle drawToolTip(Graphics2D g2, TreeMapView<AbstractTreeMapNode> view,
				TreeMapModel<AbstractTreeMapNode> model, AbstractTreeMapNode node, int width, int leftShift,
				int topShift) {
			List<String> lines = new ArrayList<>();
			for (int i = 0; model.getTreeMapField(i) != null && lines.size() < MAX_LINES; i++) {
				TreeMapField field = model.getTreeMapField(i);
				if (model.getSettings().getFieldSettings(field).isShowPopup()) {
					Object value = field.getValue(node);
					lines.add(field.getName() + ": " + (value == null ? "" : value));
				}
			}
			Font plain = g2.getFont();
			Font bold = plain.deriveFont(Font.BOLD);
			FontMetrics fb = g2.getFontMetrics(bold);
			FontMetrics fp = g2.getFontMetrics(plain);
			String title = node.getLabelName() == null ? "" : node.getLabelName();
			int w = fb.stringWidth(title);
			int y = topShift + fb.getAscent();
			g2.setColor(Color.black);
			g2.setFont(bold);
			g2.drawString(title, leftShift, y);
			y += fb.getDescent();
			g2.setFont(plain);
			for (String line : lines) {
				y += fp.getAscent();
				g2.drawString(line, leftShift, y);
				y += fp.getDescent();
				w = Math.max(w, fp.stringWidth(line));
			}
			return new Rectangle(0, 0, Math.min(width, w), y - topShift);
		}
	}
}
