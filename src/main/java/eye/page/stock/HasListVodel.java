package eye.page.stock;

import eye.vodel.FieldVodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A list input: items are added and removed one by one, and the change is
 * announced once with maybeFireValueChange. The value is the list as last
 * announced; getValue gives the current list.
 */
public abstract class HasListVodel<T> extends FieldVodel<List<T>> {

	/** instructions shown when adding items */
	public String inputLabel;

	/** shown when the list is empty */
	public String emptyText;

	private final List<T> items = new ArrayList<>();

	public HasListVodel(String name) {
		setName(name);
		value = new ArrayList<>();
	}

	public void addValue(T item) {
		// Null items and duplicates are dropped, so each item appears once, in the order first
		// added.
		if (item != null && !items.contains(item)) {
			items.add(item);
		}
	}

	@Override
	public List<T> getValue() {
		return items;
	}

	/** announces the change if the list differs from the last announced one */
	public void maybeFireValueChange(boolean userInput) {
		// Compares against the last announced copy, so edits made through addValue or removeValue
		// fire only once maybeFireValueChange is called. The copy keeps later edits from changing
		// the announced value.
		if (!items.equals(value)) {
			super.setValue(new ArrayList<>(items), userInput);
		}
	}

	/** adds the items of a comma separated text */
	@Override
	public void populate(String toParse) {
		if (toParse != null) {
			for (String part : toParse.split(",")) {
				if (!part.trim().isEmpty()) {
					addValue(parseItem(part.trim()));
				}
			}
		}
		// Runs even when the text is null or names nothing, so a change made earlier by addValue
		// or removeValue is announced here too.
		maybeFireValueChange(true);
	}

	public void removeValue(T item) {
		items.remove(item);
	}

	@Override
	public void setValue(List<T> newValue, boolean userInput) {
		// Copied before the clear because newValue may be the very list getValue returns; clearing
		// first would empty it.
		List<T> source = newValue == null ? null : new ArrayList<>(newValue);
		items.clear();
		if (source != null) {
			items.addAll(source);
		}
		maybeFireValueChange(userInput);
	}

	/** takes the current list as announced, without telling anyone */
	public void updateLastFired() {
		setRawValue(new ArrayList<>(items));
	}

	/** the item named by the text */
	protected abstract T parseItem(String text);
}
