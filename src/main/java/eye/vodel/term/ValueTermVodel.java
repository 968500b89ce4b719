package eye.vodel.term;

import eye.prop.OpType;
import eye.prop.Prop;
import eye.prop.PropLookupService;
import eye.util.DateUtil;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.vodel.Vodel;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.Env;

import java.util.Date;

/**
 * A leaf of a formula: a literal (number, date, true/false, text), a property, or a reference to a variable.
 * An empty one (no value) is a slot still to be filled in.
 */
public class ValueTermVodel extends TermVodel {

	private static final String INTEGER = "-?\\d+";
	private static final String DECIMAL = "-?(\\d+\\.?\\d*|\\.\\d+)([eE]-?\\d+)?";
	private static final String DATE = "\\d{1,4}[-/]\\d{1,2}[-/]\\d{1,4}";

	private Object value;

	/** the text shown for the value, when it was given with it */
	private String formattedValue;

	/** if set, shows and reads the value (time units, code) */
	public ValueFormatter codedFormatter;

	/** the term this one took the place of (when a term was pulled out to insert another) */
	public TermVodel replaced;

	public ValueTermVodel() {
		this(OpType.wildcardOp);
	}

	public ValueTermVodel(int value) {
		this(OpType.numOp);
		setValue(value, false);
	}

	public ValueTermVodel(OpType type) {
		super(valueOp(type));
	}

	/** the value op of the type, once the operators are set up */
	private static ValueOp valueOp(OpType type) {
		if (Ops.VALUE == null) {
			OpService.get().ready();
		}
		return Ops.getValueFor(type);
	}

	/**
	 * Moves the body of the referenced variable here, in place of this reference; an emptied variable root goes.
	 */
	public TermVodel callInline() {
		if (!(value instanceof TermVodel)) {
			throw new UserParseException("Only a reference to a variable can be inlined");
		}
		takeSnapshot();
		TermVodel target = (TermVodel) value;
		Vodel targetParent = target.getParent();
		setValue(null, false);
		if (targetParent != null) {
			targetParent.remove(target);
		}
		TermVodel result = replaceWith(target, false);
		if (targetParent instanceof RootTermVodel && targetParent.getChildCount() == 0 && targetParent.isLive()) {
			targetParent.kill(true);
		}
		if (isLive()) {
			kill(true);
		}
		result.becomeDirty();
		return result;
	}

	/** sets the given value (or operator) as the user chose it */
	@Override
	public TermVodel callSetValue(Object newValue) {
		takeSnapshot();
		if (newValue instanceof Operator) {
			return becomeOp((Operator) newValue);
		}
		TermVodel result = populateUserValue(newValue);
		result.becomeDirty();
		return result;
	}

	public String getFormattedValue() {
		if (formattedValue != null) {
			return formattedValue;
		}
		if (value == null) {
			return null;
		}
		if (codedFormatter != null) {
			return codedFormatter.getFormattedValue(value);
		}
		if (value instanceof Prop) {
			return ((Prop) value).getFormattedValue();
		}
		if (value instanceof TermVodel) {
			TermVodel ref = (TermVodel) value;
			return ref.getName() == null ? ref.getHandle() : ref.getName();
		}
		if (value instanceof Date) {
			return DateUtil.editFormat.format((Date) value);
		}
		if (value instanceof Double && ((Double) value) == Math.rint((Double) value) && !((Double) value).isInfinite()) {
			return Long.toString(((Double) value).longValue());
		}
		return String.valueOf(value);
	}

	/** a value term's parent is always a term */
	@Override
	public TermVodel getParent() {
		return (TermVodel) super.getParent();
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public boolean isEmpty() {
		return value == null;
	}

	@Override
	public boolean isEmptyValue() {
		return value == null;
	}

	/**
	 * Reads the value from text (as saved, or as the user typed it): "?" or nothing for none, true/false, a
	 * number, a date, a variable, a property, a saved formula, code, or else plain text where text fits.
	 * Returns the term holding the value (a formatter may put it elsewhere).
	 */
	public TermVodel populateValue(String text, boolean userInput) {
		if (text == null || StringUtil.isBlank(text) || "?".equals(text.trim())) {
			setValue(null, userInput);
			return this;
		}
		text = text.trim();
		if (codedFormatter != null && codedFormatter.handles(text)) {
			return codedFormatter.setValue(this, text);
		}
		if (CodedValueFormatter.isCode(text)) {
			codedFormatter = new CodedValueFormatter();
			return codedFormatter.setValue(this, text);
		}
		setValue(parse(text, userInput), userInput);
		return this;
	}

	/**
	 * Sets a value the user chose: text is read as in {@link #populateValue(String, boolean)}, an operator name turning
	 * this term into a term of that operator. Returns the term holding the value.
	 */
	public TermVodel populateUserValue(Object newValue) {
		if (newValue instanceof Operator) {
			return becomeOp((Operator) newValue);
		}
		if (newValue instanceof String) {
			String text = ((String) newValue).trim();
			Operator op = OpService.get().allOperators.get(text);
			boolean known = Env.get(text) != null || PropLookupService.get().getProp(text) != null;
			if (op != null && !known && op.isUserOp() && !(codedFormatter != null && codedFormatter.handles(text))) {
				return becomeOp(op);
			}
			return populateValue(text, true);
		}
		if (codedFormatter != null && codedFormatter.handles(newValue)) {
			return codedFormatter.setValue(this, newValue);
		}
		setValue(newValue, true);
		return this;
	}

	/** sets the value and the text shown for it, without telling anybody */
	public void setRawValue(Object newValue, String formatted) {
		this.value = newValue;
		this.formattedValue = formatted;
	}

	/**
	 * Sets the value; when it changed the views are refreshed and the value change handlers told.
	 */
	public void setValue(Object newValue, boolean userInput) {
		checkDead();
		Object oldValue = value;
		formattedValue = null;
		if (ObjectUtil.equals(oldValue, newValue)) {
			return;
		}
		value = newValue;
		refresh("value", newValue);
		fireEvent(new ValueChangeEvent<Object>(oldValue, newValue, userInput));
		if (userInput) {
			becomeDirty();
		}
	}

	@Override
	public String validate() {
		if (value instanceof TermVodel && ((TermVodel) value).isDead()) {
			return "<HTML><b>" + getHandle() + "</b> refers to a deleted variable";
		}
		return super.validate();
	}

	private Object parse(String text, boolean userInput) {
		if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
			return Boolean.valueOf(text.toLowerCase());
		}
		String number = text.replace(",", "");
		if (number.matches(INTEGER) && number.length() < 10) {
			return Integer.valueOf(number);
		}
		if (number.matches(DECIMAL)) {
			return Double.valueOf(number);
		}
		if (number.endsWith("%") && number.substring(0, number.length() - 1).trim().matches(DECIMAL)) {
			return Double.valueOf(number.substring(0, number.length() - 1).trim());
		}
		Vodel named = Env.get(text);
		if (named instanceof TermVodel && named != this && !(named instanceof RootTermVodel)) {
			return named;
		}
		if (text.startsWith("Import_")) {
			return ImportProp.importSavedFormula(text);
		}
		Prop prop = PropLookupService.get().getProp(text);
		if (prop != null) {
			return prop;
		}
		if (text.matches(DATE)) {
			Date date = DateUtil.parseUserDate(text);
			if (date != null) {
				return date;
			}
		}
		OpType type = op == null ? OpType.wildcardOp : op.opType;
		if (userInput && (type == OpType.numOp || type == OpType.boolOp || type == OpType.dateOp)) {
			throw new UserParseException("<HTML><b>" + text + "</b> is not a known property, variable or "
					+ type.getLabel());
		}
		return text;
	}
}
