package eye.util.collection;

import java.util.Arrays;
import java.util.List;

public class ArrayUtil {

	/** A copy of the array one longer, with the value at the end */
	public static Object[] append(Object[] array, Object value) {
		Object[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = value;
		return result;
	}

	/** The index of the first element equal to the value, or -1 */
	public static int indexOf(Object[] array, Object value) {
		for (int i = 0; i < array.length; i++) {
			if (value == null ? array[i] == null : value.equals(array[i])) {
				return i;
			}
		}
		return -1;
	}

	/** A copy of the array with the new length, cut or filled with nulls */
	public static Object[] resize(Object[] array, int length) {
		return Arrays.copyOf(array, length);
	}

	public static double[] toDoubleArray(List<Double> values) {
		double[] result = new double[values.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = values.get(i);
		}
		return result;
	}

	public static int[] toIntArray(List<Integer> values) {
		return ListUtil.toIntArray(values);
	}

	public static String toString(double[] array) {
		return Arrays.toString(array);
	}

	public static String toString(Object[] array) {
		return Arrays.deepToString(array);
	}
}
