package eye.util;

/** An action on one value, e.g. to transform each item of a list. */
public interface Action {
	Object act(Object value);
}
