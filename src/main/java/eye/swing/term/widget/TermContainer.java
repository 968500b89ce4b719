package eye.swing.term.widget;

import eye.swing.widget.EyePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Lays out all the items of one root formula, in rows; its focusable items are kept in order for keyboard
 * navigation.
 */
public class TermContainer extends EyePanel {
	public final RootTermView root;
	/** where the next item goes */
	public final GridBagConstraints style = new GridBagConstraints();
	/** the items holding term buttons, in order */
	public final List<ItemWrapper> focusableWrappers = new ArrayList<>();
	private int maxX;

	public TermContainer(RootTermView root) {
		super(new GridBagLayout());
		this.root = root;
		setOpaque(false);
		resetStyle();
	}

	/** adds an item of the given term at the end of the current row */
	public ItemWrapper addTop(JComponent component, TermView view) {
		ItemWrapper wrapper = new ItemWrapper(component, view);
		add(wrapper, style.clone());
		style.gridx++;
		maxX = Math.max(maxX, style.gridx);
		if (component instanceof TermButton) {
			focusableWrappers.add(wrapper);
		}
		return wrapper;
	}

	/** empties the container, to render its root again */
	public void clear() {
		removeAll();
		focusableWrappers.clear();
		resetStyle();
		maxX = 0;
	}

	/** goes on on a new row, indented by the given number of cells */
	public void newLine(int indent) {
		style.gridy++;
		style.gridx = indent;
	}

	/** finishes the layout: a filler takes the room right of the items */
	public void pack() {
		GridBagConstraints filler = new GridBagConstraints();
		filler.gridx = maxX + 1;
		filler.gridy = 0;
		filler.weightx = 1;
		JPanel fill = new JPanel();
		fill.setOpaque(false);
		add(fill, filler);
		revalidate();
		repaint();
	}

	private void resetStyle() {
		style.gridx = 0;
		style.gridy = 0;
		style.anchor = GridBagConstraints.WEST;
		style.fill = GridBagConstraints.VERTICAL;
		style.insets = new Insets(1, 0, 1, 0);
	}
}
