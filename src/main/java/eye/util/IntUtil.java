/*
 * Turns a collection of boxed Integers into an int array.
 */
package eye.util;

import java.util.Collection;

public class IntUtil {

	public static int[] asArray(Collection<Integer> values) {
		int[] result = new int[values.size()];
		int i = 0;
		for (Integer value : values) {
			// A null element fails on unboxing.
			result[i++] = value;
		}
		return result;
	}
}
