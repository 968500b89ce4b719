package eye.vodel.term;

import eye.prop.OpType;
import eye.util.NamedMap;
import eye.util.UserException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A time unit: a term of a time op holds a count of that unit (a value term formatted by {@link TimeFormatter}),
 * e.g. "3 quarters". Plain units convert to trading days; custom ones (like "monthly start") do not.
 */
public class TimeOp extends Operator {

	/** a count with an optional unit, e.g. "20", "3 q" or "1 monthly start" */
	public static final Pattern TIME_PATTERN = Pattern.compile("\\s*(\\d+)\\s*([a-zA-Z][a-zA-Z ]*?)?\\s*");

	/** a count with a unit */
	public static final Pattern TIME_PATTERN_WITH_CODE = Pattern.compile("\\s*(\\d+)\\s*([a-zA-Z][a-zA-Z ]*?)\\s*");

	public static TimeOp DAYS, WEEKS, MONTHS, QUARTERS, YEARS, MONTHLY_START, QUARTERLY_START, YEARLY_START;

	/** all time ops by name */
	public static NamedMap<TimeOp> OPS = new NamedMap<TimeOp>();

	private static final Map<String, TimeOp> BY_CODE = new LinkedHashMap<String, TimeOp>();

	/** trading days per unit, 0 for custom units */
	public final int tradingDays;

	private TimeOp(String name, String label, int tradingDays, String... codes) {
		super(name, OpType.numOp);
		setLabel(label);
		this.tradingDays = tradingDays;
		minArgs = 1;
		for (String code : codes) {
			BY_CODE.put(code, this);
		}
		OPS.put(this);
		OpService.register(this);
	}

	/** creates (again) the time units */
	public static void initTimeOps() {
		OPS = new NamedMap<TimeOp>();
		BY_CODE.clear();
		DAYS = new TimeOp("days", "days", 1, "d", "day", "days", "trading day", "trading days");
		WEEKS = new TimeOp("weeks", "weeks", 5, "w", "wk", "week", "weeks");
		MONTHS = new TimeOp("months", "months", 21, "m", "mo", "month", "months");
		QUARTERS = new TimeOp("quarters", "quarters", 63, "q", "quarter", "quarters");
		YEARS = new TimeOp("years", "years", 252, "y", "yr", "year", "years");
		MONTHLY_START = new TimeOp("monthly-start", "monthly start", 0, "monthly start", "monthly");
		QUARTERLY_START = new TimeOp("quarterly-start", "quarterly start", 0, "quarterly start", "quarterly");
		YEARLY_START = new TimeOp("yearly-start", "yearly start", 0, "yearly start", "yearly");
	}

	/** the time op of a unit as typed after a count, e.g. "q" or "quarters" */
	public static TimeOp requirebyShortCode(String code) {
		TimeOp op = BY_CODE.get(code.trim().toLowerCase().replaceAll("\\s+", " "));
		if (op == null) {
			throw new UserException("Sorry, we do not know the time unit " + code, true);
		}
		return op;
	}

	@Override
	public TermVodel become(TermVodel term) {
		TermVodel target = super.become(term);
		if (target.getChildCount() > 0 && target.getChild(0) instanceof ValueTermVodel) {
			((ValueTermVodel) target.getChild(0)).codedFormatter = new TimeFormatter();
		}
		return target;
	}

	@Override
	public TermVodel createChild(int index) {
		ValueTermVodel count = new ValueTermVodel(OpType.numOp);
		count.codedFormatter = new TimeFormatter();
		return count;
	}

	@Override
	public OpType getChildType(int index) {
		return OpType.numOp;
	}

	@Override
	public String getHandle(TermVodel term) {
		if (term.getChildCount() > 0 && term.getChild(0).getValue() != null) {
			return ((ValueTermVodel) term.getChild(0)).getFormattedValue() + " " + getLabel();
		}
		return getLabel();
	}

	/** whether the unit does not stand for a number of trading days */
	public boolean isCustom() {
		return tradingDays == 0;
	}
}
