/*
 * Tree UI that draws no connecting lines and paints a band behind each selected row before the
 * normal row painting.
 */
package eye.swing.common.screen.controltree;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.tree.TreePath;
import javax.swing.plaf.basic.BasicTreeUI;

/**
 * Tree look of the control trees: no connecting lines, and the selected row highlighted across the whole width.
 */
public class EyeBasicTreeUI extends BasicTreeUI {

	/**
	 * These empty overrides drop the horizontal and vertical connector lines.
	 */
	@Override
	protected void paintHorizontalLine(Graphics g, JComponent c, int y, int left, int right) {
	}

	@Override
	protected void paintVerticalLine(Graphics g, JComponent c, int x, int top, int bottom) {
	}

	@Override
	protected void paintRow(Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds, TreePath path, int row,
			boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf) {
		if (tree.isRowSelected(row)) {
			g.setColor(eye.swing.Styles.lightenColor(tree.getBackground().darker(), 0.5));
			// Filling from x 0 to the tree's width, not the row bounds, stretches the highlight
			// past the indent and label.
			g.fillRect(0, bounds.y, tree.getWidth(), bounds.height);
		}
		super.paintRow(g, clipBounds, insets, bounds, path, row, isExpanded, hasBeenExpanded, isLeaf);
	}

}
