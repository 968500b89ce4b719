/*
 * Parses and formats the count under a time operator term. setValue takes a number or text. Text
 * is either a count with an optional short time code or the name of a time op that replaces the
 * parent term. Counts under DAYS are rewritten as whole YEARS or QUARTERS when they divide evenly.
 * Each path returns the term the caller should treat as changed, which may be this vodel, its
 * parent or a new term.
 */
package eye.vodel.term;

import eye.service.ServiceEnv;
import eye.util.NumberUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;

import java.util.regex.Matcher;

public class TimeFormatter implements ValueFormatter<Number> {
    @Override
    public boolean addSuggestions(TermSuggestor suggestor, String text) {
        // Empty text gets a fixed set of starter suggestions; both branches report true.
        if (StringUtil.isEmpty(text)) {
            suggestor.add("1 day");
            suggestor.add("1 month");
            suggestor.add("1 quarter");
            suggestor.add("1 year");

            suggestor.add("1 monthly start");
            suggestor.add("1 quarterly start");
            suggestor.add("1 yearly start");

            suggestor.add("select when");
            suggestor.add("select within");
            return true;
        } else {
            return true;
        }

    }

    @Override
    public String getFormattedValue(Object value) {
        return NumberUtil.formatAsInteger(value);
    }

    @Override
    public String getLabel() {
        return "time unit";
    }

    @Override
    public boolean handles(Object obj) {
        // Strings must fully match the coded time pattern, while any Number is accepted.
        if (obj instanceof String) {
            return TimeOp.TIME_PATTERN_WITH_CODE.matcher((String) obj).matches();
        }
        if (obj instanceof Number)
            return true;

        return false;
    }

    @Override
    public TermVodel setValue(ValueTermVodel vodel, Object value) {
        // A parent that is not a time op drops this formatter and stores the value plainly,
        // returning the vodel unchanged otherwise.
        if (vodel.getParent() != null && !(vodel.getParent().op instanceof TimeOp)) {
            ServiceEnv.adminReport("How did we end up with a time formatter, but no time op for "
                    + vodel.toPrettyString() + " with parent " + vodel.getParent());
            vodel.codedFormatter = null;
            vodel.setValue(value, false);
            return vodel;
        }

        if (value instanceof String)
            return doSetValue(vodel, (String) value);

        if (value instanceof Number)
            return doSetValue(vodel, ((Number) value).doubleValue());

        throw new UserException("Sorry, we cannot the time encoded in  " + value, true);
    }

    @Override
    public String toString() {
        return TimeFormatter.class.getSimpleName();
    }

    /**
     * Places the op on the parent and the number on the child
     */
    private TermVodel convert(ValueTermVodel vodel, double num, TimeOp op) {
        // Mutates both the parent's op and the child's value, and returns the parent because its
        // op changed.
        vodel.getParent().op = op;
        vodel.setRawValue(num, NumberUtil.formatAsInteger(num));
        return vodel.getParent();
    }

    private TermVodel doSetValue(ValueTermVodel vodel, double value) {
        boolean shouldBeTrue = vodel.getParent().op instanceof TimeOp;
        if (!shouldBeTrue) {
            assert false : "Time Formatter should always have time ops as parents not: "
                    + vodel.getParent().toPrettyString();

            vodel.setValue(value, false);
            vodel.codedFormatter = null;
        }

        TimeOp parentOp = (TimeOp) vodel.getParent().op;
        // Years are tried before quarters, so a count that divides by both becomes years. Example:
        // twice YEARS.tradingDays becomes 2 under YEARS.
        if (parentOp == TimeOp.DAYS) {
            if (value % TimeOp.YEARS.tradingDays == 0)
                return convert(vodel, value / TimeOp.YEARS.tradingDays, TimeOp.YEARS);
            if (value % TimeOp.QUARTERS.tradingDays == 0)
                return convert(vodel, value / TimeOp.QUARTERS.tradingDays, TimeOp.QUARTERS);
        }
        // Values with no exact conversion keep the parent's unit and are shown as an integer.
        vodel.setRawValue(value, NumberUtil.formatAsInteger(value));
        return vodel;
    }

	/**
	 * Sets the value from text, which is either a number with an optional time
	 * code or the name of a time op.
	 */
    private TermVodel doSetValue(ValueTermVodel vodel, String key) {
        Matcher matcher = TimeOp.TIME_PATTERN.matcher(key);
        if (!matcher.matches()) {
            System.out.println("TimeOp.OPS: " + TimeOp.OPS.getMap());
            // Text that fails the numeric pattern must name a time op; otherwise an
            // IllegalStateException is thrown.
            TimeOp op = TimeOp.OPS.getAnyMatch(key);
            if (op != null) {
                // the text names a time op, so replace the parent with it
                TermVodel timeOpTerm = vodel.getParent();
                if (timeOpTerm.op instanceof TimeOp == false) {
                    assert false : "How did we get a time op with no parent for " + vodel;
                }
                TermVodel newTerm = new TermVodel(op);
                // An attached parent is replaced in place; a detached one is killed and the new
                // term is returned instead.
                if (timeOpTerm.getParent() != null)

                    return timeOpTerm.replaceWith(newTerm, true);
                timeOpTerm.kill(true);
                return newTerm;
            }
            throw new IllegalStateException("How did we get here with " + vodel + " and " + key);
        }

        // Group 1 holds the count and group 2 the optional short code, which requirebyShortCode
        // resolves to a TimeOp.
        String numberText = matcher.group(1);
        int number = NumberUtil.parseInt(numberText);
        String code = matcher.group(2);
        if (code != null) {
            TimeOp op = TimeOp.requirebyShortCode(code);
            Log.config(() -> "Found time code " + code + " for " + key + " resulting in " + op, "term.parser");
            // A custom op is applied to the parent through becomeOp, and the parsed count is not
            // stored on this vodel.
            if (op.isCustom()) {
                vodel.getParent().becomeOp(op);
                return vodel.getParent();
            }
            return convert(vodel, number, op);
        }
        // Without a code, the count takes the numeric path, so a DAYS parent may still be
        // converted to years or quarters.
        return doSetValue(vodel, number);
    }

}
