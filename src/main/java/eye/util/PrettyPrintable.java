package eye.util;

/** Can print itself (and its parts) over several indented lines, for debugging. */
public interface PrettyPrintable {
	default String toPrettyString() {
		StringBuilder b = new StringBuilder();
		toPrettyString("", b);
		return b.toString();
	}

	void toPrettyString(String prefix, StringBuilder b);
}
