// Stand-in for JIDE TreeMap's controller: mouse handling of a view (rollover outline and tool-tips).
package com.jidesoft.treemap;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class TreeMapController extends MouseAdapter {
	private final TreeMapView<?> view;

	public TreeMapController(TreeMapView<?> view) {
		this.view = view;
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		AbstractTreeMapNode node = view.getNode(e.getPoint());
		view.setRolloverNode(node);
		if (view.getToolTip() != null) {
			view.getToolTip().showFor(node, e.getPoint());
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		view.setRolloverNode(null);
		hideToolTip();
	}

	@Override
	public void mousePressed(MouseEvent e) {
		hideToolTip();
	}

	void install() {
		view.addMouseListener(this);
		view.addMouseMotionListener(this);
	}

	void uninstall() {
		view.removeMouseListener(this);
		view.removeMouseMotionListener(this);
		view.setRolloverNode(null);
		hideToolTip();
	}

	private void hideToolTip() {
		if (view.getToolTip() != null) {
			view.getToolTip().hideTip();
		}
	}
}
