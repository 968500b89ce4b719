package eye.prop;

/**
 * The type of value a property or an operator gives or takes.
 */
public enum OpType {
	boolOp("True/False"), numOp("Number"), dateOp("Date"), stringOp("Text"), wildcardOp("Anything");

	private final String label;

	private OpType(String label) {
		this.label = label;
	}

	/** a slot of this type takes values of the other type as they are */
	public boolean accepts(OpType other) {
		return this == wildcardOp || other == wildcardOp || this == other;
	}

	/** accepts, or can wrap: a number becomes true/false by comparing it */
	public boolean canAcceptOrConvert(OpType other) {
		return accepts(other) || (this == boolOp && other == numOp);
	}

	public boolean cannotAcceptOrConvert(OpType other) {
		return !canAcceptOrConvert(other);
	}

	public String getLabel() {
		return label;
	}
}
