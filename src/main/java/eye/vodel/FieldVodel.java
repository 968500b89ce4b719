package eye.vodel;

import eye.util.ObjectUtil;

/**
 * A single input of a form (text, number, date, ...), drawn with its label.
 */
public abstract class FieldVodel<T> extends HasValueVodel<T> {

	/** where the view puts the label */
	public static enum LabelPos {
		West, North, None
	}

	public LabelPos labelPos = LabelPos.West;

	/** shown when there is no value */
	private String defaultContent;

	/** help text shown with the field */
	private String instructions;

	/** the value as shown to the user */
	public String formatValue() {
		if (value == null) {
			return defaultContent;
		}
		return ObjectUtil.format(value);
	}

	public String getDefaultContent() {
		return defaultContent;
	}

	public String getInstructions() {
		return instructions;
	}

	public void setDefaultContent(String defaultContent) {
		this.defaultContent = defaultContent;
		refresh("defaultContent", defaultContent);
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
		refresh("instructions", instructions);
	}
}
