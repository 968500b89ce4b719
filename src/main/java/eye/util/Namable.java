package eye.util;

/** Something with a name (its key) and a label (what the user sees). */
public interface Namable extends HasHandle {
	String getLabel();

	String getName();

	@Override
	default String toHandle() {
		return getName();
	}
}
