/*
 * Adds a settable label and description to a named object, and shows both in its pretty string.
 */
package eye.util;

/** A named object with its own label and description. */
public abstract class LabeledObject extends NamedObject {
	private String label;
	private String description;

	public String getDescription() {
		return description;
	}

	/**
	 * Unlike NamedObject, the label does not fall back to the name: it is null until set.
	 */
	@Override
	public String getLabel() {
		return label;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public void toPrettyString(String prefix, StringBuilder b) {
		// A null label prints as "null".
		b.append(prefix).append(getName()).append(" \"").append(label).append('"');
		if (description != null) {
			b.append(": ").append(description);
		}
	}
}
