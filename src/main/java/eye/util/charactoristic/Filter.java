/*
 * A test of whether a candidate is included, through include.
 */
package eye.util.charactoristic;

public interface Filter<T> {
	boolean include(T candidate);
}
