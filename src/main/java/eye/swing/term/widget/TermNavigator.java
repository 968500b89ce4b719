/*
 * Keyboard focus order inside a TermContainer. visit leaves only the term buttons focusable, and
 * the traversal methods walk the container's focusableWrappers list, which holds them in the order
 * they were added, wrapping around at both ends.
 */
package eye.swing.term.widget;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.List;

/**
 * Tab order inside a formula: the term buttons, left to right and row by row.
 */
public class TermNavigator extends FocusTraversalPolicy {

	/** makes the term buttons of the container focusable, and nothing else in it */
	public static void visit(TermContainer container) {
		for (Component c : container.getComponents()) {
			if (c instanceof ItemWrapper) {
				ItemWrapper wrapper = (ItemWrapper) c;
				wrapper.setFocusable(false);
				// The wrapper itself never takes focus; only the TermButton inside it does.
				wrapper.item.setFocusable(wrapper.item instanceof TermButton);
			}
		}
	}

	@Override
	public Component getComponentAfter(Container root, Component current) {
		List<ItemWrapper> items = items(root);
		int i = indexOf(items, current);
		if (items.isEmpty()) {
			return null;
		}
		// Wraps around: with three items, going on from index 2 gives index 0, and a component
		// that is not in the list also gives the first item.
		return items.get(i < 0 || i == items.size() - 1 ? 0 : i + 1).item;
	}

	@Override
	public Component getComponentBefore(Container root, Component current) {
		List<ItemWrapper> items = items(root);
		int i = indexOf(items, current);
		if (items.isEmpty()) {
			return null;
		}
		// Going back from the first item, or from a component that is not in the list, gives the
		// last item.
		return items.get(i <= 0 ? items.size() - 1 : i - 1).item;
	}

	@Override
	public Component getDefaultComponent(Container root) {
		return getFirstComponent(root);
	}

	@Override
	public Component getFirstComponent(Container root) {
		List<ItemWrapper> items = items(root);
		return items.isEmpty() ? null : items.get(0).item;
	}

	@Override
	public Component getLastComponent(Container root) {
		List<ItemWrapper> items = items(root);
		return items.isEmpty() ? null : items.get(items.size() - 1).item;
	}

	private static int indexOf(List<ItemWrapper> items, Component current) {
		for (int i = 0; i < items.size(); i++) {
			ItemWrapper w = items.get(i);
			// Also matches a component nested anywhere inside the wrapper, not just the wrapped
			// item itself.
			if (w.item == current || w.isAncestorOf(current)) {
				return i;
			}
		}
		return -1;
	}

	private static List<ItemWrapper> items(Container root) {
		// The focus root must be a TermContainer; any other container fails the cast.
		return ((TermContainer) root).focusableWrappers;
	}
}
