package eye.util.charactoristic;

/** Called with the result when asynchronous work completes. */
public interface Callback<T> {
	void call(T result);
}
