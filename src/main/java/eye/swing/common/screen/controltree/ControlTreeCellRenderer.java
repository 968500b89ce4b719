package eye.swing.common.screen.controltree;

import eye.swing.ColorService;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.util.swing.ImageUtil;
import eye.vodel.common.screen.controltree.ControlNode;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws the nodes of the control trees: the label in the color of the node's style, leaves with the icon of
 * the current action.
 */
public class ControlTreeCellRenderer extends DefaultTreeCellRenderer {

	private Icon actionIcon;

	public ControlTreeCellRenderer() {
		setBackgroundNonSelectionColor(ColorService.transparent);
		setBorderSelectionColor(null);
	}

	/** the color of the node's style */
	public Color getColor(ControlNode node) {
		return ControlTreeView.getColor(node, node.isFirstLevel());
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		if (value instanceof ControlNode) {
			ControlNode node = (ControlNode) value;
			String label = node.getLabel();
			if (label == null) {
				setText(node.getName());
			} else {
				// operator labels are HTML (a bold signature); a bare "<" would be taken for a tag
				setText(label.startsWith("<") ? "<html>" + label.replace("< ", "&lt; ") : label);
			}
			setForeground(getColor(node));
			if (Styles.Fonts.systemFont != null) {
				setFont(node.isFirstLevel() ? Styles.Fonts.fieldLabel : Styles.Fonts.systemFont);
			}
			if (leaf && actionIcon != null) {
				setIcon(actionIcon);
			} else if (!leaf) {
				setIcon(expanded ? getOpenIcon() : getClosedIcon());
			} else {
				setIcon(null);
			}
		}
		return this;
	}

	/** the icon of leaves (the action they do), by image name; null for none */
	public void setActionIcon(String image) {
		actionIcon = image == null ? null : ImageUtil.getScaledIcon(image, Sizes.scale(16), Sizes.scale(16));
	}

}
