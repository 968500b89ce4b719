package eye.util.collection;

import eye.util.PrettyPrintable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ListUtil {
	/** an empty list that cannot be changed, e.g. for the lists of a dead object */
	@SuppressWarnings("rawtypes")
	public static final List EMPTY_LIST = Collections.EMPTY_LIST;

	/** Adds the value unless the list has it already */
	public static <T> boolean addUnique(List<T> list, T value) {
		if (list.contains(value)) {
			return false;
		}
		return list.add(value);
	}

	/** Adds the values the list does not have yet */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void addUnion(List list, Collection values) {
		for (Object value : values) {
			if (!list.contains(value)) {
				list.add(value);
			}
		}
	}

	/** A copy that can be changed without changing the original */
	public static <T> ArrayList<T> copy(List<T> list) {
		return new ArrayList<T>(list);
	}

	@SafeVarargs
	public static <T> ArrayList<T> create(T... values) {
		return new ArrayList<T>(Arrays.asList(values));
	}

	public static List<String> createArray(String[] values) {
		return new ArrayList<String>(Arrays.asList(values));
	}

	/** The element the offset away from the position, kept within the list */
	public static <T> T move(List<T> list, int position, int offset) {
		int target = Math.max(0, Math.min(list.size() - 1, position + offset));
		return list.get(target);
	}

	/** Replaces each element equal to the original with the replacement */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void replaceAll(List list, Object original, Object replacement) {
		for (int i = 0; i < list.size(); i++) {
			Object item = list.get(i);
			if (item == null ? original == null : item.equals(original)) {
				list.set(i, replacement);
			}
		}
	}

	/** A reversed copy */
	public static <T> ArrayList<T> reverse(List<T> list) {
		ArrayList<T> result = new ArrayList<T>(list);
		Collections.reverse(result);
		return result;
	}

	public static int[] toIntArray(List<Integer> values) {
		int[] result = new int[values.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = values.get(i);
		}
		return result;
	}

	/** One line per element, using its pretty string when it has one */
	@SuppressWarnings("rawtypes")
	public static String toPrettyString(List list) {
		StringBuilder b = new StringBuilder();
		for (Object item : list) {
			if (item instanceof PrettyPrintable) {
				((PrettyPrintable) item).toPrettyString("", b);
			} else {
				b.append(item);
			}
			b.append('\n');
		}
		return b.toString();
	}

	@SuppressWarnings("rawtypes")
	public static String toString(List list, String separator) {
		StringBuilder b = new StringBuilder();
		boolean first = true;
		for (Object item : list) {
			if (!first) {
				b.append(separator);
			}
			first = false;
			b.append(item);
		}
		return b.toString();
	}
}
