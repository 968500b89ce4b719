package eye.util;

/** A typed object with a name. */
public abstract class NamedObject extends TypedObject implements Namable, PrettyPrintable {
	private String name;

	/** The pretty string of a value if it can give one, else its string */
	public static String defaultPrettyString(Object value) {
		if (value instanceof PrettyPrintable) {
			StringBuilder b = new StringBuilder();
			((PrettyPrintable) value).toPrettyString("", b);
			return b.toString();
		}
		return String.valueOf(value);
	}

	/** For use in asserts: fails naming the field when the value is missing */
	public boolean assertRequired(String fieldName, Object value) {
		assert value != null && !(value instanceof String && ((String) value).trim().length() == 0) : this
				+ " requires " + fieldName;
		return true;
	}

	/** By default the label is the name */
	@Override
	public String getLabel() {
		return getName();
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		setRawName(name);
	}

	/** Sets the name without any of the bookkeeping subclasses do in {@link #setName(String)} */
	public void setRawName(String name) {
		this.name = name;
	}

	@Override
	public String toHandle() {
		return name == null ? "Anon-" + getType() : name;
	}

	@Override
	public void toPrettyString(String prefix, StringBuilder b) {
		b.append(prefix).append(toString());
	}

	@Override
	public String toString() {
		return toHandle() + "<" + getType() + ">";
	}
}
