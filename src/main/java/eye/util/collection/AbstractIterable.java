package eye.util.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterable whose values are computed one by one: {@link #computeNext()} returns the next value, or calls
 * {@link #endOfData()} when there are no more. The state of the computation is the iterable's own, so it is
 * iterated once.
 */
public abstract class AbstractIterable<T> implements Iterable<T> {
	private boolean ended;
	private boolean ready;
	private T next;

	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			@Override
			public boolean hasNext() {
				if (!ready && !ended) {
					T value = computeNext();
					if (!ended) {
						next = value;
						ready = true;
					}
				}
				return ready;
			}

			@Override
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				ready = false;
				T value = next;
				next = null;
				return value;
			}
		};
	}

	protected abstract T computeNext();

	/** Called by {@link #computeNext()} when there are no more values; its result is ignored */
	protected final T endOfData() {
		ended = true;
		return null;
	}
}
