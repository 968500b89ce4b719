package eye.util;

import eye.util.charactoristic.Filter;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of named values that also finds them by name (and by other names put in {@link #getMap()} as
 * aliases). Besides exact look-ups it offers the case-insensitive prefix searches used for suggestions; with
 * {@link #useAcronyms} a name such as "MarketCap" (or "Market Cap") is also found by its acronym "mc".
 * Iterating goes over a copy, so the map may change meanwhile.
 */
public class NamedMap<T extends Namable> extends AbstractList<T> {
	/** whether names are also matched by the first letters of their words */
	public boolean useAcronyms = true;
	private final List<T> list = new ArrayList<T>();
	private final Map<String, T> map = new LinkedHashMap<String, T>();

	/** The first letters of the words of a camel case or spaced name, lower case; null for one word */
	static String toAcronym(String name) {
		StringBuilder b = new StringBuilder();
		boolean wordStart = true;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c)) {
				wordStart = true;
				continue;
			}
			// An upper case letter after a lower case one starts a camel case word: "MarketCap"
			// and "Market Cap" both give "mc", while "MC" gives only "m".
			boolean upperAfterLower = Character.isUpperCase(c) && i > 0 && Character.isLowerCase(name.charAt(i - 1));
			if (wordStart || upperAfterLower) {
				b.append(Character.toLowerCase(c));
			}
			wordStart = false;
		}
		// A single letter is no acronym: a one-word name gives null, so it is never found by its
		// first letter alone.
		return b.length() > 1 ? b.toString() : null;
	}

	/** Adds the value at the index, or replaces the value of its name where that one is */
	@Override
	public void add(int index, T value) {
		// A name already present is replaced through put and the index is ignored: the new value
		// takes the old one's slot, or is appended if an alias still holds the old value.
		if (map.containsKey(value.getName())) {
			put(value);
		} else {
			list.add(index, value);
			map.put(value.getName(), value);
		}
	}

	@Override
	public void clear() {
		list.clear();
		map.clear();
	}

	@Override
	public boolean contains(Object value) {
		return list.contains(value);
	}

	public boolean containsKey(String name) {
		return map.containsKey(name);
	}

	/** Adds the values whose names start with the prefix (ignoring case), exact match first, up to max of them */
	public void fillPrefixKeys(String prefix, List accum, int max) {
		fillPrefixKeys(prefix, accum, max, null);
	}

	@SuppressWarnings("unchecked")
	public void fillPrefixKeys(String prefix, List accum, int max, Filter<T> filter) {
		int added = 0;
		for (T value : getPrefixMatches(prefix)) {
			if (added >= max) {
				break;
			}
			// Values already in accum are skipped and not counted, so at most max new values are
			// added; a max of 0 adds none.
			if ((filter == null || filter.include(value)) && !accum.contains(value)) {
				accum.add(value);
				added++;
			}
		}
	}

	@Override
	public T get(int index) {
		return list.get(index);
	}

	public T get(String name) {
		if (name == null) {
			return null;
		}
		return map.get(name);
	}

	/** The value of that name, else one whose name equals it ignoring case, else (with acronyms) by acronym */
	public T getAnyMatch(String name) {
		T value = get(name);
		// A null name gives null without scanning.
		if (value != null || name == null) {
			return value;
		}
		// Ignoring case, the first key in map order wins.
		for (Map.Entry<String, T> entry : map.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(name)) {
				return entry.getValue();
			}
		}
		if (useAcronyms) {
			String lower = name.toLowerCase();
			for (Map.Entry<String, T> entry : map.entrySet()) {
				if (lower.equals(toAcronym(entry.getKey()))) {
					return entry.getValue();
				}
			}
		}
		return null;
	}

	public List<T> getAlphabeticalList() {
		List<T> list = getListCopy();
		list.sort(Comparator.comparing(T::getName, String.CASE_INSENSITIVE_ORDER));
		return list;
	}

	/** A match that is not ambiguous: as {@link #getAnyMatch(String)}, else the only name starting with it */
	public T getGoodMatch(String name) {
		T value = getAnyMatch(name);
		if (value != null || name == null) {
			return value;
		}
		List<T> matches = getPrefixMatches(name);
		// Two or more prefix matches count as ambiguous and give null.
		return matches.size() == 1 ? matches.get(0) : null;
	}

	public List<T> getListCopy() {
		return new ArrayList<T>(list);
	}

	/** The backing map; entries put here directly act as aliases */
	public Map<String, T> getMap() {
		return map;
	}

	/** The entries whose names (or acronyms) start with the prefix, ignoring case, in alphabetical order */
	public Map<String, T> getPrefixMap(String prefix) {
		// The prefix must not be null. An empty prefix matches every key.
		String lower = prefix.toLowerCase();
		List<String> keys = new ArrayList<String>();
		for (String key : map.keySet()) {
			String acronym = useAcronyms ? toAcronym(key) : null;
			if (key.toLowerCase().startsWith(lower) || (acronym != null && acronym.startsWith(lower))) {
				keys.add(key);
			}
		}
		keys.sort(String.CASE_INSENSITIVE_ORDER);
		// an exact match goes first
		for (int i = 0; i < keys.size(); i++) {
			if (keys.get(i).equalsIgnoreCase(prefix)) {
				// The exact match (ignoring case) moves to the front; the others keep their
				// alphabetical order.
				keys.add(0, keys.remove(i));
				break;
			}
		}
		Map<String, T> result = new LinkedHashMap<String, T>();
		for (String key : keys) {
			result.put(key, map.get(key));
		}
		return result;
	}

	/** The distinct values of {@link #getPrefixMap(String)} */
	public List<T> getPrefixMatches(String prefix) {
		List<T> result = new ArrayList<T>();
		for (T value : getPrefixMap(prefix).values()) {
			// A value with aliases appears under several keys; it is listed only once, at its
			// first key.
			if (!result.contains(value)) {
				result.add(value);
			}
		}
		return result;
	}

	public int getSize() {
		return list.size();
	}

	@Override
	public Iterator<T> iterator() {
		// Iterates over a copy, so the map may change meanwhile; remove takes the last returned
		// value out under every name.
		final Iterator<T> copy = getListCopy().iterator();
		return new Iterator<T>() {
			private T last;

			@Override
			public boolean hasNext() {
				return copy.hasNext();
			}

			@Override
			public T next() {
				last = copy.next();
				return last;
			}

			@Override
			public void remove() {
				removeByValue(last);
			}
		};
	}

	/** Puts the value under its name, in the place of the value that had that name if any; returns that value */
	public T put(T value) {
		assert value.getName() != null : value + " needs a name to be put in a named map";
		T old = map.put(value.getName(), value);
		// The same object under the same name leaves the list unchanged.
		if (old == value) {
			return old;
		}
		// The old value gives up its slot only if no alias still holds it. For example, putting B
		// named "x" over A, which sits at index 2 with no alias, puts B at index 2; if A still has
		// an alias, B is appended instead.
		int index = old == null || map.containsValue(old) ? -1 : indexOfSame(old);
		if (index >= 0) {
			list.set(index, value);
		} else {
			list.add(value);
		}
		return old;
	}

	@Override
	public T remove(int index) {
		T value = list.remove(index);
		// Every key holding that very object is dropped, aliases included.
		map.values().removeIf(v -> v == value);
		return value;
	}

	/** Removes the value of that name (keeping it if it has other names) */
	public T remove(String name) {
		T value = map.remove(name);
		// The value stays in the list while another name (an alias) still maps to it.
		if (value != null && !map.containsValue(value)) {
			int index = indexOfSame(value);
			if (index >= 0) {
				list.remove(index);
			}
		}
		return value;
	}

	/** Removes the value from under its name, if it is the one put there */
	public boolean remove(T value) {
		// Only the very object put under its name is removed; an equal but distinct object leaves
		// the map unchanged.
		if (map.get(value.getName()) != value) {
			return false;
		}
		remove(value.getName());
		return true;
	}

	/** Removes the value under every name (and alias) it has */
	public boolean removeByValue(T value) {
		boolean removed = map.values().removeIf(v -> v == value);
		int index = indexOfSame(value);
		if (index >= 0) {
			list.remove(index);
			removed = true;
		}
		return removed;
	}

	/** The value of that name, which must be there */
	public T require(String name) {
		T value = get(name);
		if (value == null) {
			throw new IllegalStateException("Nothing named " + name + " among " + map.size() + " entries");
		}
		return value;
	}

	@Override
	public T set(int index, T value) {
		T old = list.set(index, value);
		// The old value's keys are dropped only if the same object is not also at another index.
		if (indexOfSame(old) < 0) {
			map.values().removeIf(v -> v == old);
		}
		map.put(value.getName(), value);
		return old;
	}

	@Override
	public int size() {
		return list.size();
	}

	/** A copy of the values, in the order they were put */
	public List<T> values() {
		return getListCopy();
	}

	private int indexOfSame(T value) {
		// Compares by identity, not equals, so equal but distinct values keep separate slots.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == value) {
				return i;
			}
		}
		return -1;
	}
}
