package eye.vodel.term;

import eye.util.StringUtil;

/**
 * For values that are code (such as settings written as {key: value, ...}): kept as they were typed, shown
 * shortened.
 */
public class CodedValueFormatter implements ValueFormatter<CodedValueFormatter.CodedValue> {

	/** a piece of code given as a value */
	public static class CodedValue {
		private final String code;

		public CodedValue(String code) {
			this.code = code;
		}

		/** the code as the server gets it */
		public String getServerValue() {
			return code;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof CodedValue && ((CodedValue) obj).code.equals(code);
		}

		@Override
		public int hashCode() {
			return code.hashCode();
		}

		@Override
		public String toString() {
			return code;
		}
	}

	/** whether the text looks like code */
	public static boolean isCode(String text) {
		String trimmed = text.trim();
		return trimmed.startsWith("{") && trimmed.endsWith("}");
	}

	@Override
	public boolean addSuggestions(TermSuggestor suggestor, String text) {
		return false;
	}

	@Override
	public String getFormattedValue(Object value) {
		if (value == null) {
			return null;
		}
		String text = value.toString().replaceAll("\\s+", " ").trim();
		return StringUtil.cutOff(text, 40);
	}

	@Override
	public String getLabel() {
		return "code";
	}

	@Override
	public boolean handles(Object value) {
		return value instanceof CodedValue || value instanceof String && isCode((String) value);
	}

	@Override
	public TermVodel setValue(ValueTermVodel vodel, Object value) {
		CodedValue coded = value instanceof CodedValue ? (CodedValue) value : new CodedValue(value.toString().trim());
		vodel.setValue(coded, false);
		return vodel;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
