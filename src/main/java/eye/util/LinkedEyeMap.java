package eye.util;

/** An {@link EyeMap} whose order of entries matters to its users (e.g. the columns of a table row). */
public class LinkedEyeMap<V> extends EyeMap<V> {
	private static final long serialVersionUID = 1L;
}
