package eye.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Values by their type name; iterating goes over a copy, so the map may change meanwhile. */
public class TypedMap<T extends HasType> implements Iterable<T> {
	private final Map<String, T> map = new LinkedHashMap<String, T>();

	public void clear() {
		map.clear();
	}

	public T get(String type) {
		return map.get(type);
	}

	public Map<String, T> getMap() {
		return map;
	}

	@Override
	public Iterator<T> iterator() {
		return toValues().iterator();
	}

	public Set<String> keySet() {
		return map.keySet();
	}

	/** Puts the value under its type, returning the one it replaces */
	public T put(T value) {
		return map.put(value.getType(), value);
	}

	public T remove(String type) {
		return map.remove(type);
	}

	/** Removes the value if it is the one under its type */
	public boolean remove(T value) {
		return map.remove(value.getType(), value);
	}

	/**
	 * The value registered for the type of the given object or, failing that, for the type of its nearest
	 * superclass that has one (see {@link TypedObject#getTypeNames(HasType)}); there must be one
	 */
	public T require(HasType typed) {
		for (String type : TypedObject.getTypeNames(typed)) {
			T value = map.get(type);
			if (value != null) {
				return value;
			}
		}
		throw new IllegalStateException("Nothing for " + typed.getType() + " or its supertypes in " + map.keySet());
	}

	public T require(String type) {
		T value = map.get(type);
		if (value == null) {
			throw new IllegalStateException("Nothing of type " + type + " in " + map.keySet());
		}
		return value;
	}

	@Override
	public String toString() {
		return map.keySet().toString();
	}

	/** A copy of the values */
	public Collection<T> toValues() {
		return new ArrayList<T>(map.values());
	}
}
