package eye.util.charactoristic;

/**
 * A test applied to each item of a structure. Implement either {@link #apply(Object)} or
 * {@link #test(Object)}: each one defaults to the other.
 */
public interface Lambda<T> {
	default boolean apply(T target) {
		return test(target);
	}

	default boolean test(T target) {
		return apply(target);
	}
}
