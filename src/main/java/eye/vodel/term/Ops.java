/*
 * Builds the catalogue of expression operators when this global service initialises, and keeps a
 * handle to each one in a public static field so other code can reach it directly. init runs the
 * steps in a set order: the root operators, the value and time operators, the arithmetic,
 * comparison, statistical, windowed and cross-stock operators, the grid operators, the list
 * operator, and the debug-only operators. After that it sets each operator's frequency and
 * attaches its HTML description. addDescriptions has to come after adjustFrequencies, because the
 * frequency decides which label goes into the description. The static lookups getFunctionFor,
 * getInfixFor and getValueFor only return non-null operators once init has filled the fields.
 */
package eye.vodel.term;

import eye.data.stock.StockData;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.service.AuthService;
import eye.service.ServiceUtil;
import eye.swing.ColorService;
import eye.util.ExceptionUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;

import java.util.HashSet;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Static services that create/register common operators
 */

public class Ops extends OpService {

	/**
	 * Template fragments for the two forms of windowed operator: a trailing day count or a
	 * trailing start date. They use the same name:type slot form as the operator templates they
	 * are appended to. For example, "min value:num " + within gives "min value:num within
	 * interval:num days".
	 */
	private static String within, since;
	public static String time;

	static {
		within = "within interval:num days";
		since = "since startDate:date";

		time = "time sensitive operator where ";
	}

	// root, the top level operators
	public static RootOp CUZ_ROOT, VAR_ROOT, BUY_ROOT, SELL_ROOT,
			FILTER_ROOT, CLIPBOARD_ROOT, WATCHLIST_ROOT;

	// various operators - these get registered. Though in theory we could lose
	// their handles.
	public static ValueOp VALUE;
	public static TemplateOp DIV, ROUND_MULT, ROUND_POWER;
	public static InfixOp PLUS;
	public static SeqOp PREDICT;
	public static InfixOp MULT;
	public static TemplateOp MINUS, POWER;
	public static TemplateOp CHANGE, LOGARITHM;

	// numeric comparisons
	public static InfixOp LESS_THAN, GREATER_THAN;
	public static InfixOp AND, OR, EQUALS, NOT_EQUALS;

	// time
	public static TemplateOp EVER_SINCE, EVER_WITHIN;
	public static TemplateOp WHEN_SINCE, WHEN_WITHIN, ALWAYS_SINCE,
			ALWAYS_WITHIN, THEN_SINCE, THEN_WITHIN;
	public static MultiItemGridOp SWITCH;
	public static TemplateOp ONLYIF;
	public static IfElseOp IF_ELSE;
	public static GridOp ELSE_IF;
	public static TemplateOp ELSE_IF_ITEM;
	public static SeqOp LIST;
	public static TemplateOp EMA, AS_OF, FUTURE, AT;

	// various future functions, typically with a time window
	public static CompoundOp MIN, STDDEV, VARIANCE, AVG;
	public static GridOp WEIGHTED_AVERAGE;
	public static CompoundOp MAX, SUM, RANK;
	public static TemplateOp RANK_TOP, RANK_BOTTOM;
	public static CompoundOp ODDS;
	public static CompareOp COUNT;
	public static TemplateOp PERCENTILE_SINCE, PERCENTILE_WITHIN,
			CORRELATION_SINCE, CORRELATION_WITHIN, COVARIANCE_SINCE,
			COVARIANCE_WITHIN, ZSCORE_SINCE, ZSCORE_WITHIN, SUM_SINCE,
			SUM_WITHIN, MULTIPLY_SINCE, MULTIPLY_WITHIN, GEO_AVERAGE_SINCE,
			GEO_AVERAGE_WITHIN, SKEWNESS_WITHIN, SLOPE_WITHIN, BETA_WITHIN,
			RANGE, PERCENT;
	public static ClassifyOp CLASSIFY, TICKER;
	public static SeqOp VALUE_ELSE, HAS_VALUE;
	public static TemplateOp NOT;
	public static TemplateOp ABS, ABSRAT;


	// operators evaluated across a group of stocks
	public static TemplateOp POSITION_ACROSS,
			PERCENTILE_ACROSS, MIN_ACROSS, MAX_ACROSS, MEDIAN_ACROSS,
			TOTAL_ACROSS, AVERAGE_ACROSS, ODDS_ACROSS, COUNT_ACROSS,
			WEIGHTED_AVERAGE_ACROSS, RANK_ACROSS, VARIANCE_ACROSS,
			STDDEV_ACROSS, SKEWNESS_ACROSS, ZSCORE_ACROSS;

	public static TemplateOp MARKET_RANK, BACKTEST;

	public static SeqOp CHOOSE_ONE, PLACEHOLDER, MONTE_CARLO_SET;
	public static TemplateOp MONTE_CARLO_RANGE;

	public static TemplateOp GROWTH_YEARLY, AVERAGE_YEARLY;

	public static MultiItemGridOp LEARN, PERCENTAGE_WEIGHTS;
	public static TemplateOp PLACEHOLDER_OP;

	public static WeightedGridOp WEIGHTED_GRID;

	/**
	 * Passed as the threshold argument to the four comparison InfixOps (<, <=, >, >=). Equals and
	 * not_equals pass a literal 3 instead.
	 */
	private final static int COMPARE_THRESHOLD = 5;
	/**
	 * Threshold given to the arithmetic and logical InfixOps: *, +, and, or.
	 */
	private static final int ARITHMATIC_THRESHOLD = 4;

	/**
	 * Only sets the two inherited flags; every operator is created later in init, not here.
	 */
	public Ops() {
		setGlobalService(true);
		useLazyInit = true;
	}

	/**
	 * Builds a numeric comparison operator plus its paired "-within" and "-since" TemplateOps,
	 * which are stored on opWithin and opSince. A non-null firstSep raises the minimum argument
	 * count to 3. For example, rank with "in" needs at least three arguments and gets the
	 * signature "rank of w in (x,y,z...)".
	 */
	private static CompoundOp compareSeqTiming(String name,
			String syn, String firstSep) {
		CompareOp base = new CompareOp(name, OpType.numOp, OpType.numOp, syn);
		base.firstSep = firstSep;
		if (base.firstSep != null) {
			base.minArgs = 3;
		}
		base.setSignature(name + " of w in (x,y,z...)");
		// Paired window variant: for name "rank" this is "rank-within" with template "rank
		// value:num within interval:num days".
		base.opWithin = new TemplateOp(name + "-within", OpType.numOp, name
				+ " value:num " + within, name + " of X within last n days");
		base.opSince = new TemplateOp(name + "-since", OpType.numOp, name
				+ " value:num " + since, name + " of X since mm/dd/yyyy");
		return base;
	}

	/**
	 * Builds a comparison operator that yields a number from boolean arguments, such as odds and
	 * count. Its window templates take value:bool rather than value:num. The separator is set to
	 * null whatever firstSep is passed, so minArgs is left as CompareOp sets it.
	 */
	private static CompareOp numSeqBoolTiming(String name, String firstSep) {
		CompareOp base = new CompareOp(name, OpType.numOp, OpType.boolOp, null);
		// A vertical threshold of 2 is used here and in numSeqTiming; the comparison builder above
		// leaves the CompareOp default.
		base.setVerticalThreshold(2);
		base.firstSep = null;
		base.setSignature(name + " of x,y,z...");
		base.opWithin = new TemplateOp(name + "-within", OpType.numOp, name
				+ " value:bool " + within,
				name + " of X within last n days");
		base.opSince = new TemplateOp(name + "-since", OpType.numOp, name
				+ " value:bool " + since, name + " of X since mm/dd/yyyy");
		return base;
	}

	/**
	 * Builds a numeric sequence operator (stddev, variance, min, average, max) with its -within
	 * and -since variants. For example, "average" produces "average-within" with template "average
	 * value:num within interval:num days" and the hint "average X within n days".
	 */
	private static CompoundOp numSeqTiming(String name, String syn, String verticalLabel) {
		SeqOp base = new SeqOp(name, OpType.numOp, OpType.numOp, syn,verticalLabel);
		base.opWithin = new TemplateOp(name + "-within", OpType.numOp, name
				+ " value:num " + within, name + " X within n days");
		base.opSince = new TemplateOp(name + "-since", OpType.numOp, name
				+ " value:num " + since, name + " X since mm/dd/yyyy");
		base.setVerticalThreshold(2);
		return base;
	}

	/**
	 * Default function operator for a result type: numeric and wildcard map to AVG, and boolean
	 * maps to NOT. Any other type, such as stringOp, falls out of the switch and throws. It
	 * returns null if called before init has assigned the fields.
	 */
	public static Operator getFunctionFor(OpType type) {
		// must have a mapping is more than just wildcard
		switch (type) {
		case wildcardOp:
			return AVG; // moving average?
		case numOp:
			return AVG;
		case boolOp:
			return NOT; // use 'not' by default?
		}
		// Reached for every OpType constant not listed above.
		throw new IllegalStateException("No default for " + type);
	}

	/**
	 * Default infix operator for a result type: numeric gives MULT, and wildcard and boolean both
	 * give LESS_THAN. Other types throw, and the result is null before init runs.
	 */
	public static Operator getInfixFor(OpType type) {
		// must have a mapping is more than just wildcard
		switch (type) {
		case wildcardOp:
			return LESS_THAN;
		case numOp:
			return MULT;
		case boolOp:
			return LESS_THAN;
		}
		throw new IllegalStateException("No default for " + type);
	}

	public static ValueOp getValueFor(OpType type) {
		// Depends on VALUE, which init assigns through ValueOp.createValueOps, so it must not run
		// before init.
		return VALUE.getCousin(type);
	}

	/**
	 * Adds descriptions to the operators from the operator description HTML
	 */
	protected void addDescriptions() {
		// Each element of class "op" in the description HTML supplies one operator's text; its id,
		// with HTML entities unescaped, is the operator name looked up in allOperators. The stored
		// description is "<HTML>", then the element's inner HTML, then an optional frequency
		// label, then either the institutional banner or just "</HTML>". For example, a
		// non-institutional operator whose frequency is rare and not common ends with
		// "<i>speciality operator </i></HTML>".
		config("Adding Descriptions");
		Document d = Jsoup.parse(StockData.getOperatorDescriptions());
		String partOne = "<HTML>";
		// The banner closes the HTML document itself, so it is used in place of the plain
		// "</HTML>" closing and not in addition to it.
		String institutional = "<h3 title='This operator is only available for institutional subscribers' style='color:"
				+ ColorService.institutionalOpText
				+ "'> Available at Institutional Membership Level </h3> </HTML>";

		Elements ops = d.getElementsByClass("op");

		config("We have " + ops.size() + " operator descriptions");
		for (Element elem : ops) {
			String opName = StringEscapeUtils.unescapeHtml4(elem.id());

			// An empty id is only logged; the loop still looks it up and goes on.
			if (StringUtil.isEmpty(opName)) {
				Log.warning(elem + "'s id was not escaped correctly");
			}
			Operator op = allOperators.get(opName);
			// An entry whose name matches no operator is skipped. The warning is shown only to
			// debugging accounts, so other users see nothing.
			if (op == null) {
				if (AuthService.get().isDebuggingAccount()) {
					Log.warning(opName + " has no op to associate itself with");
				}
			} else {
				String subscription = institutional;
				if (!op.isInstitutional) {
					subscription = "</HTML>";// non-institutional // personal
				}
				// The label goes before the closing, so the <i> text stays inside the HTML
				// wrapper.
				if (!op.frequency.isCommon()) {
					subscription = getFrequencyLabel(op.frequency) + subscription;
				}
				op.setDescription(partOne + elem.html() + subscription);
				config("Added description to " + op);
			}
		}

		// Second pass over every operator: description entries are matched by name, so a user
		// operator with no matching element trips this assertion when assertions are enabled.
		// Operators whose names contain "-within" also get extra search keywords.
		for (Operator op : allOperators) {
			if (op.isUserOp()) {
				assert op.getDescription() != null : "We need a description for "
						+ op.getName();

				String name = op.getName();

				if (name.contains("-within")) {
					op.addKeyword("daily, number of days");
				}
			}
		}
	}

	/**
	 * Maps the five frequency levels to two labels. Any constant not listed throws through
	 * ExceptionUtil.throwUnsupported, whose result is thrown here.
	 */
	private String getFrequencyLabel(Prop.Frequency frequency) {
		switch (frequency) {
		case frequent:
		case important:
		case standard:
			return "<i>commonly used </i>";
		case irregular:
		case rare:
			return "<i>speciality operator </i>";
		}
		throw ExceptionUtil.throwUnsupported(frequency);
	}

	// happens after registration is complete.
	protected void adjustFrequencies() {
		// Space-separated operator names read into sets. A name must match exactly, such as
		// "as_of" or "<", to take effect.
		HashSet<String> important = StringUtil
				.toSet("as_of has-value value-else classify-as ticker-is / * + - change-over ema min-within average average-within max max-within market-rank growth-yearly average-yearly rank-top < <= > >= and or equals not position-across rank-across average-across count");

		HashSet<String> rare = StringUtil
				.toSet("** multiply-within multiply-since geo-average-within geo-average-since always-within zscore-across zscore-within odds "
						+ "odds-within percentile-across "
						+ "time-after slope-within random rank-bottom "
						+ "future learn list-of backtest if round-power predict abs-ratio sum-since rank-since percentage-weights "
						+ "percentile-accros percentile-within percentile-since covariance-since covariance-within correlation-since correlation-within zscore-since stddev variance-since min-since max-since choose-range placeholder-op "
						+ "choose-set monte-carlo-set min-across weighted-average-across variance-across stddev-across skewness-across when-since when-within ever-since ever-within "
						+ "always-since then-since then-within odds-since weighted-average weighted-sum weighted-count if-else");

		// Checks are made in priority order: the important set, then the rare set or any name
		// containing "-since", then names with the words always- or variance, and otherwise
		// standard. For example, "min-since" is not in the important set but contains "-since", so
		// it becomes rare. "average" is in the important set and becomes important even though
		// "average-within" also is. This replaces any frequency assigned earlier in init for every
		// operator that is not skipped.
		for (Operator op : allOperators) {

			// skip hidden ops
			if (op.isHidden() || op instanceof MinionOp) {
				// Hidden operators and minion items keep whatever frequency they already had.
				continue;
			}

			String opName = op.getName();

			if (important.contains(opName)) {
				op.frequency = Prop.Frequency.important;
			} else if (rare.contains(opName) || opName.contains("-since")) {
				// Removes the matched name from the rare set. This does not change how later names
				// are classified, since those checks also accept any name containing "-since".
				rare.remove(opName);
				op.frequency = Prop.Frequency.rare;
			} else if (StringUtil.containsAnyWord(opName, "always-",
					"variance")) {
				op.frequency = Prop.Frequency.irregular;
			} else {
				op.frequency = Prop.Frequency.standard;
			}

		}
	}

	@Override
	public boolean isCritical() {
		return true;
	}
	
	@Override
	protected void init() {
		// The superclass initialisation runs first, before any operator is created here.
		super.init();

		initRoot();
		// VALUE must exist before getValueFor is used, and TimeOp sets up its own operators next.
		VALUE = ValueOp.createValueOps();
		
		TimeOp.initTimeOps();

		AS_OF = new TemplateOp("as_of", OpType.wildcardOp,
				"target:wildcard as_of interval:num days ago", "X as_of n days ago");
		AS_OF.setAlias("as-of");
		// Builds the short handle text from the second child: with child 1 holding the number 5
		// this gives "as of 5". With one child, or a non-numeric value, it stays "as of".
		AS_OF.toHandle = e -> {
			String root = "as of";
			if (e.getChildCount() > 1) {
				Object val = e.getChild(1).getValue();
				if (val instanceof Number) {
					root = root + " " + val;
				}
			}
			return root;
		};

		// Boolean result over any argument type. It needs at least one argument, and its leading
		// separator reads "has a value of ...".
		HAS_VALUE =
				new SeqOp("has-value", OpType.boolOp,
						OpType.wildcardOp, "not null", "Has");
		HAS_VALUE.minArgs = 1;
		HAS_VALUE.leadingSep = " a value of ";
		HAS_VALUE
				.setDescription("Has a non null value");

		// Numeric and needs at least two arguments. Its separators make it read "of a else b".
		VALUE_ELSE =
				new SeqOp("value-else", OpType.numOp, OpType.numOp, null,
						"has else");
		VALUE_ELSE.minArgs = 2;
		VALUE_ELSE
				.setDescription("returns the first non-null value that exists in the list");
		VALUE_ELSE.middleSep = "else";
		VALUE_ELSE.leadingSep = "of";

		// later set the boolean types
		CLASSIFY =
				new ClassifyOp("classify-as", OpType.boolOp,
						OpType.stringOp, "belongs to", "Classified as one of");

		// The vertical threshold is 3 here, compared with 2 for the sequence builders above.
		CLASSIFY.setSignature("classify as");
		CLASSIFY.setVerticalThreshold(3);

		FUTURE = new TemplateOp("future", OpType.wildcardOp,
				"target:wildcard in the future interval:num days",
				"X in the future n days");
		// Produces the same "as of n" handle text as AS_OF, built from the second child in the
		// same way.
		FUTURE.toHandle = e -> {
			String root = "as of";
			if (e.getChildCount() > 1) {
				Object val = e.getChild(1).getValue();
				if (val instanceof Number) {
					root = root + " " + val;
				}
			}
			return root;
		};
		FUTURE.isInstitutional = true;

		AT = new TemplateOp("at", OpType.wildcardOp, "target:wildcard at date:date",
				"X at mm/dd/yyyy");

		TICKER = new TickerOp();

		POWER = new TemplateOp("**", OpType.numOp, "x:num ** y:num", "x ** y",
				"power");

		DIV = new TemplateOp("/", OpType.numOp, "x:num / y:num", "x / y",
				"divide, division, div");

		// The label ÷ and defaultVarName are display and naming attributes; the operator name
		// stays "/", and that is the name used by the frequency sets.
		DIV.setLabel("÷");
		DIV.defaultVarName = "divided";
		// Multiplication is an InfixOp rather than a TemplateOp, like +, and takes the arithmetic
		// threshold. Division, minus and power are two-slot templates.
		MULT = new InfixOp("*", OpType.numOp, OpType.numOp, "x * y",
				"multiply,multiplication,mult", ARITHMATIC_THRESHOLD,
				"multiply all (*)");
		MULT.setLabel("×");
		MULT.defaultVarName = "multiplied";

		ROUND_MULT = new TemplateOp("round", OpType.numOp,
				"x:num round to nearest multiple of y:num",
				"x round to nearest multiple of y");

		ROUND_POWER = new TemplateOp("round-power", OpType.numOp,
				"x:num round to nearest power of y:num",
				"x round to nearest power of y");

		PLUS = new InfixOp("+", OpType.numOp, OpType.numOp, "x + y", "plus",
				ARITHMATIC_THRESHOLD, "add all (+)");

		PLUS.defaultVarName = "added";

		MINUS = new TemplateOp("-", OpType.numOp, "x:num - y:num", "x - y",
				"minus");

		MINUS.defaultVarName = "substracted";

		// Numeric result over wildcard arguments, and no synonym is passed.
		PREDICT = new SeqOp("predict", OpType.numOp, OpType.wildcardOp, null,
				"predict");
		PREDICT.isInstitutional = true;
		// has some interesting properties. First argument has to be the label,
		// which
		// refers to an operator. Then subsequent arguments get used.
		// So it is like defaults for a minion op and you pick which one is
		// selected. Hmm.

		ABS = new TemplateOp("abs", OpType.numOp, "abs x:num", "abs x");
		ABS.setAlias("absolute value");
		ABSRAT =
				new TemplateOp("abs-ratio", OpType.numOp, "abs ratio x:num",
						"absrat x");
		ABSRAT.setAlias("absolute ratio");

		LOGARITHM =
				new TemplateOp("logarithm", OpType.numOp, "logarithm x:num",
						"logarithm of x");
		 // Unlike sum-within, sum-since is in the rare set, and would be rare in any case because
		 // its name contains "-since".
		 SUM_SINCE = new TemplateOp("sum-since", OpType.numOp, "sum of first:num "
		 + since, " sum of X since mm/dd/yyyy");

		 
		 SUM_WITHIN =
		 new TemplateOp("sum-within", OpType.numOp,
		 "sum of first:num " + within,
		 "sum of X within last n days");
		 
		 

		 // The trailing null is passed as the fifth constructor argument, where DIV and POWER pass
		 // synonym text.
		 CHANGE = new TemplateOp("change-over", OpType.numOp,
		 // x over y days
		  "change of x:num over y:num days",
		  "change", null);
		 
		SKEWNESS_WITHIN = new TemplateOp("skewness-within", OpType.numOp,
				// last n days
				"skewness of first:num " + within,
				"skewness of X within last n days");
		  SKEWNESS_WITHIN
						.setDescription("Negative skewness indicates that the median is smaller than the mean, while positive indicates the opposite");

		
		EMA = new TemplateOp("ema", OpType.numOp,
				// last n days
				"ema of target:num over interval:num days", "ema of X over n days");
		EMA.setAlias("exponential moving average");


		

				
		// With the separator "in", rank needs at least three arguments, and rank-within and
		// rank-since are created alongside it.
		RANK = compareSeqTiming("rank", null, "in");
		// The third part of the rank slot (":50") follows the same name:type:value form as
		// choose-range's start:num:1.
		PERCENTILE_WITHIN = new TemplateOp("percentile-within", OpType.numOp,
				"value:num percentile rank:num:50 " + within, "percentile X within n days");
		PERCENTILE_SINCE = new TemplateOp("percentile-since", OpType.numOp,
				"value:num percentile rank:num:50 " + since,
				"percentile X since mm/dd/yyyy");

		COVARIANCE_SINCE = new TemplateOp("covariance-since", OpType.numOp,
				"covariance of value:num with other:num " + since,
				"covariance of X with Y since mm/dd/yyyy");

		COVARIANCE_WITHIN = new TemplateOp("covariance-within", OpType.numOp,
				"covariance of value:num with other:num " + within,
				"covariance of x with Y within last n days");

		CORRELATION_SINCE = new TemplateOp("correlation-since", OpType.numOp,
				"correlation of value:num with other:num " + since,
				"correlation of X with Y since mm/dd/yyyy");

		CORRELATION_WITHIN =
				new TemplateOp("correlation-within", OpType.numOp,
						"correlation of value:num with other:num " + within,
						"correlation of x with Y within last n days");

		ZSCORE_SINCE = new TemplateOp("zscore-since", OpType.numOp,
				"zscore of value:num " + since,
				"zscore of X since mm/dd/yyyy");

		ZSCORE_WITHIN = new TemplateOp("zscore-within", OpType.numOp,
				"zscore of value:num " + within,
				"zscore of X within last n days");

		// slope versus a second numeric value
		SLOPE_WITHIN =
				new TemplateOp("slope-within", OpType.numOp,
						"slope of value:num versus other:num " + within,
						"slope of x versus Y within last n days");

		// multiply and geometric averages

		MULTIPLY_SINCE =
				new TemplateOp("multiply-since", OpType.numOp,
						"multiply of value:num " + since,
						"multiply of X since mm/dd/yyyy");
		MULTIPLY_SINCE
				.setDescription("multiply since multiplies all the selected numbers together.  Used with changes.");

		MULTIPLY_WITHIN =
				new TemplateOp("multiply-within", OpType.numOp,
						"multiply of value:num " + within,
						"multiply of X within last n days");

		MULTIPLY_WITHIN
				.setDescription("Multiply within multiplies all the selected numbers together.  Used with changes.");

		GEO_AVERAGE_SINCE =
				new TemplateOp("geo-average-since", OpType.numOp,
						"geo-average of value:num " + since,
						"geo-average of X since mm/dd/yyyy");

		GEO_AVERAGE_SINCE
				.setDescription("geo-average multiplies all the selected numbers together, then takes the Xth root, assuming x numbers.  Used with changes.");

		GEO_AVERAGE_WITHIN =
				new TemplateOp("geo-average-within", OpType.numOp,
						"geo-average of value:num " + within,
						"geo-average of X within last n days");

		GEO_AVERAGE_WITHIN
				.setDescription("geo-average multiplies all the selected numbers together, then takes the Xth root, assuming x numbers.  Used with changes.");

		// The placeholder text set here is the description until addDescriptions replaces it with
		// a matching entry.
		SLOPE_WITHIN.setDescription("PLACEHOLDER");

		BETA_WITHIN =
				new TemplateOp("beta-within", OpType.numOp,
						"beta of value:num benchmark other:num " + within,
						"beta of x with benchmark Y within last n days");

		BETA_WITHIN.setDescription("Beta");

		// Each of these five calls also creates the "-within" and "-since" companions, such as
		// stddev-within and stddev-since.
		STDDEV = numSeqTiming("stddev", "standard deviation", "standard deviation of");
		VARIANCE = numSeqTiming("variance", null, "variance of");
		// some of these we can use general template functions
		MIN = numSeqTiming("min", "minimum", "minimum of");
		AVG = numSeqTiming("average", "avg", "average of");
		MAX = numSeqTiming("max", "maximum", "maximum of");

		// TemplateChoiceOp is assigned to a TemplateOp field, so only TemplateOp members are
		// reachable through RANGE.
		RANGE = new TemplateChoiceOp("choose-range", OpType.numOp,
				"choose from start:num:1 to end:num:20 step step:num:1",
				"choose from x to y step z");
		RANGE.isInstitutional = true;
		RANGE.setDescription(
				"The Choose Range operator enables you test a range of values in a trading model and use the value that gives the best return. For instance you could test what the best month of the year is to hold the S&P 500.");

		// minArgs 0 lets the placeholder exist with no arguments at all. Its rare frequency is set
		// again by adjustFrequencies, because "placeholder-op" is in the rare set.
		PLACEHOLDER = new SeqChoiceOp("placeholder-op", OpType.wildcardOp, OpType.wildcardOp,
				"placeholder op", null);
		PLACEHOLDER
						.setDescription("This is a placeholder for a real operator");
		PLACEHOLDER.minArgs = 0;
		PLACEHOLDER.frequency = Prop.Frequency.rare;

		CHOOSE_ONE = new SeqChoiceOp("choose-set", OpType.wildcardOp, OpType.wildcardOp,
				"choose one of x,y,z", "choice");
		CHOOSE_ONE.isInstitutional = true;
		CHOOSE_ONE
						.setDescription(
								"The Choose Set operator enables you test a set of values in a trading model and use the value that gives the best return.");

		// The frequency set just below is replaced in adjustFrequencies, because "monte-carlo-set"
		// is in the rare set there.
		MONTE_CARLO_SET = new SeqChoiceOp("monte-carlo-set", OpType.wildcardOp, OpType.wildcardOp,
				"monte ", "experiment simulate");

		MONTE_CARLO_SET.frequency = Prop.Frequency.standard;
		MONTE_CARLO_SET.isInstitutional = true;
		MONTE_CARLO_SET.setSignature("monte carlo {x,y,z}");

		MONTE_CARLO_SET.minArgs = 2;

		// Unlike monte-carlo-set, "monte-carlo-range" is in neither set, and its name has no
		// -since, always- or variance word, so adjustFrequencies sets it to standard.
		MONTE_CARLO_RANGE = new TemplateChoiceOp("monte-carlo-range", OpType.numOp,
				"monte-carlo start:num:1 to end:num:10 , step step:num:1",
				"monte carlo  from x to y");
		MONTE_CARLO_RANGE.setSignature("monte carlo x to y");
		MONTE_CARLO_RANGE.isInstitutional = true;
		MONTE_CARLO_RANGE.frequency = Prop.Frequency.standard;

		MARKET_RANK = new TemplateOp("market-rank", OpType.numOp,
				"market rank of x:num", "market-rank");

		 GROWTH_YEARLY =	      new TemplateOp("growth-yearly", OpType.numOp,
		 "growth of x:num over y:num years", "growth of X yearly");
		 AVERAGE_YEARLY = new TemplateOp("average-yearly", OpType.numOp,
		 "average of x:num over y:num years", "average X yearly");
		 // No field keeps these two operators, so nothing in this class can change them after
		 // construction.
		 new TemplateOp("decreasing-over", OpType.boolOp, "decreasing x:num over n:num:5 days",
					"decreasing x over n days");
		 new TemplateOp("increasing-over", OpType.boolOp,
					"increasing x:num over n:num:5 days", "increasing x over n days");
		RANK_TOP = new TemplateOp("rank-top", OpType.boolOp,
				"rank x:num is in top y:num %", "rank X is in the top y%");
		RANK_BOTTOM = new TemplateOp("rank-bottom", OpType.boolOp,
				"rank x:num is in bottom y:num %", "rank X is in the bottom y%");

		LESS_THAN =
				new InfixOp("<", OpType.boolOp, OpType.numOp, "x < y", "less than",
						COMPARE_THRESHOLD, "smallest to largest (<)");
		LESS_THAN.defaultVarName = "compare";
		// Kept only in local variables, unlike LESS_THAN and GREATER_THAN, so getInfixFor and
		// other static lookups cannot return the ≤ and ≥ forms.
		InfixOp lessOrEqual =
				new InfixOp("<=", OpType.boolOp, OpType.numOp, "x ≤ y",
						"less than or equal",
						COMPARE_THRESHOLD,
						"smallest to largest (≤)");
		lessOrEqual.setAlias("less than or equal,<=");
		lessOrEqual.setLabel("≤");
		lessOrEqual.defaultVarName = "compare";

		GREATER_THAN =
				new InfixOp(">", OpType.boolOp, OpType.numOp, "x > y",
						"greater than", COMPARE_THRESHOLD, "largest to smallest (>)");
		GREATER_THAN.defaultVarName = "compare";
		;

		InfixOp greaterOrEqual =
				new InfixOp(">=", OpType.boolOp, OpType.numOp,
						"x ≥ y", "greater than or equal",
						COMPARE_THRESHOLD, "largest to smallest (≥)");
		greaterOrEqual.setAlias("greater than or equal, >=");
		greaterOrEqual.defaultVarName = "compare";
		greaterOrEqual.setLabel("≥");
		;

		AND =
				new InfixOp("and", OpType.boolOp, OpType.boolOp, "a and b",
						"all,&,match all",
						ARITHMATIC_THRESHOLD, "match all ");

		AND.defaultVarName = "all";

		OR =
				new InfixOp("or", OpType.boolOp, OpType.boolOp, "a or b",
						"any,||",
						ARITHMATIC_THRESHOLD, "match any ");

		// Equals takes wildcard arguments, so it can compare non-numeric values, and it uses a
		// literal threshold of 3.
		EQUALS =
				new InfixOp("equals", OpType.boolOp, OpType.wildcardOp, "x equals y",
						"matches,=,~",
						3, "all equals");
		EQUALS.setLabel("=");

		NOT_EQUALS =
				new InfixOp("not_equals", OpType.boolOp, OpType.wildcardOp,
						"x not equal to y", "not equals, !=",
						3, "All Different");
		NOT_EQUALS.defaultVarName = "unequal";
		NOT_EQUALS.setLabel("≠");

		NOT = new TemplateOp("not", OpType.boolOp, "not x:bool", "not x");

		// Hint text shown in each cross-stock operator's usage string.
		String acrossHint = " across All/Sector/Industry...";
		// Written out in full rather than built from acrossTemplate, so here the w:bool slot has
		// no ":true" part.
		POSITION_ACROSS =
				new TemplateOp("position-across", OpType.numOp,
						"position of x:num across y:wildcard:All where w:bool",
						"position X"+acrossHint);

		// Shared tail for most cross-stock templates: the group defaults to All and the filter
		// condition to true.
		String acrossTemplate = " across y:wildcard:All where w:bool:true";
		RANK_ACROSS =
				new TemplateOp("rank-across", OpType.numOp, "rank of x:num"+acrossTemplate,
						"rank X"+acrossHint);
		AVERAGE_ACROSS =
				new TemplateOp("average-across", OpType.numOp, "average of y:num"+acrossTemplate,
						"average X"+acrossHint);

		PERCENTILE_ACROSS =
				new TemplateOp("percentile-across", OpType.numOp,
						"x:num percentile y:num:50"+acrossTemplate, "percentile across");

		MEDIAN_ACROSS =
				new TemplateOp("median-across", OpType.numOp, "median of y:num"+acrossTemplate,
						"median x"+acrossHint);
		MIN_ACROSS = new TemplateOp("min-across", OpType.numOp, "min of y:num"+acrossTemplate,
				"min-across");
		MAX_ACROSS = new TemplateOp("max-across", OpType.numOp, "max of y:num"+acrossTemplate,
				"max-across");

		TOTAL_ACROSS =
				new TemplateOp("total-across", OpType.numOp, "total of x:num"+acrossTemplate,
						"total X"+acrossHint);

		COUNT_ACROSS =
				new TemplateOp("count-across", OpType.numOp, "count of y:bool"+acrossTemplate,
						"count A"+acrossHint);
		ODDS_ACROSS =
				new TemplateOp("odds-across", OpType.numOp, "odds of y:bool"+acrossTemplate,
						"odds A"+acrossHint);
		// Uses its own tail, so the group defaults to Industry and the weight to MarketCap instead
		// of All.
		WEIGHTED_AVERAGE_ACROSS =
				new TemplateOp("weighted-average-across",
						OpType.numOp,
						"weighted-average of x:num across y:wildcard:Industry"
								+ " weighted by z:num:MarketCap where w:bool:true",
						"weighted average across using PROPERTY");

		VARIANCE_ACROSS =
				new TemplateOp("variance-across", OpType.numOp, "variance of y:num"+acrossTemplate,
						"variance X"+acrossHint);
		STDDEV_ACROSS =
				new TemplateOp("stddev-across", OpType.numOp, "stddev of y:num"+acrossTemplate,
						"stddev X"+acrossHint);
		SKEWNESS_ACROSS =
				new TemplateOp("skewness-across", OpType.numOp,
						"skewness of y:num"+acrossTemplate,
						"skewness X"+acrossHint);

		ZSCORE_ACROSS =
				new TemplateOp("zscore-across", OpType.numOp, "zscore of y:num"+acrossTemplate,
						"zscore X"+acrossHint);

		// replaced by if-else
		ONLYIF =
				new TemplateOp("if", OpType.numOp, "if cond:bool then a:wildcard else b:wildcard",
						"if cond then A else B");
		// Operators with replacedWith set are still created and can still be looked up by name;
		// the value names the successor. The same is done for else-if and switch below.
		ONLYIF.replacedWith = "#use if-else instead";

		WHEN_SINCE =
				new TemplateOp("when-since", OpType.numOp, "value:num when cond:bool "
						+ since, "X when Y since mm/dd/yyyy");
		WHEN_WITHIN =
				new TemplateOp("when-within", OpType.numOp, "value:num when cond:bool "
						+ within, "X when Y within last n days");

		EVER_SINCE = new TemplateOp("ever-since", OpType.boolOp, "ever cond:bool "
				+ since, "ever X since mm/dd/yyyy");

		EVER_WITHIN = new TemplateOp("ever-within", OpType.boolOp, "ever cond:bool "
				+ within, "ever X within last n days");

		ALWAYS_SINCE = new TemplateOp("always-since", OpType.boolOp,
				"always cond:bool " + since, "always X since mm/dd/yyyy");

		ALWAYS_WITHIN = new TemplateOp("always-within", OpType.boolOp,
				"always cond:bool " + within, "always X within last n days");

		THEN_SINCE =
				new TemplateOp("then-since", OpType.boolOp,
						"first:bool then second:bool until stop:bool " + since,
						"X then Y until Z since mm/dd/yyyy");

		THEN_WITHIN =
				new TemplateOp("then-within", OpType.boolOp,
						"first:bool then second:bool until stop:bool " + within,
						"X then Y until Z within last n days");

		BACKTEST =
				new TemplateOp("backtest", OpType.numOp, "backtest of x:bool", "backtest");
		BACKTEST.isInstitutional = true;

		// SinceWithin
		ODDS = numSeqBoolTiming("odds", "in");
		// Count gets the same build as odds: a numeric result from boolean arguments, with -within
		// and -since companions.
		COUNT = numSeqBoolTiming("count", "in");


		IF_ELSE = new IfElseOp();

		// this is listed because we might want to drag and drop it.
		MinionItemOp elseIfItem =
				new MinionItemOp("else-if-item", OpType.wildcardOp,
						"else-if cond:bool then a:wildcard");

		// Kept as a standalone operator so the item can be handled on its own, even though it
		// belongs to else-if.
		elseIfItem.replacedWith = "#used only by else-if";

		// Each row of the grid is an elseIfItem. The label tells the user the result when no row
		// matches.
		ELSE_IF =
				new GridOp("else-if", "<HTML>If none match then"
						+ " <b>undefined</b>",
						OpType.wildcardOp, elseIfItem, "case,switch", "else if condition then value");

		ELSE_IF
				.setDescription(
						"A series of if/then statements. Each is evaluted in order."
								+ " If none match, then it returns undefined");
		// Marked non-institutional, where WEIGHTED_GRID is marked institutional.
		ELSE_IF.isInstitutional = false;
		ELSE_IF.replacedWith = "#replaced with if-else";

		// One item definition shared by weighted-average and weighted-sum. Weighted-count gets its
		// own item with a boolean target.
		MinionItemOp weight =
				new MinionItemOp("weight-item-num", OpType.wildcardOp,
						"weight  weight:num:1  ×" + " target:num");
		weight.setDescription("A  weighted value");
		weight.setLabel("weight");

		WEIGHTED_AVERAGE =
				new GridOp("weighted-average", "weighted average ", OpType.numOp, weight,
						null, "weighted average");

		WEIGHTED_AVERAGE
				.setDescription(
						"The <b>weighted average </b>"
								+ " operator takes the average"
								+ " of its inputs, after multiplying each input by the given weight.");

		GridOp weightedSum =
				new GridOp("weighted-sum", "weighted sum", OpType.numOp,
						weight, null, "weighted sum");
		weightedSum
				.setDescription(
						"The <b>weighted sum </b>"
								+ " operator takes the sum of its inputs, after multiplying each input by the given weight.");

		MinionItemOp booleanWeight =
				new MinionItemOp("weight-item-bool", OpType.boolOp,
						"weight  weight:num:1  ×" + " target:bool");
		booleanWeight.setDescription(
				"A weighted true/false value");
		booleanWeight.setLabel("weight");

		GridOp weightedCount =
				new GridOp("weighted-count", "weighted count", OpType.numOp,
						booleanWeight, null, "weighted count");

		weightedCount
				.setDescription("The <b>weighted count </b>"
						+ " operator counts all true inputs multipled by their given weight.");

		WEIGHTED_GRID = new WeightedGridOp();
		WEIGHTED_GRID.isInstitutional = true;
		WEIGHTED_GRID.setDescription(
				"Weighted Grid operator");

		// The default item is given before the case item here. The percentage-weights grid below
		// passes its items in the same order.
		MinionItemOp defaultCaseItem =
				new MinionItemOp("default-item-for-switch", OpType.wildcardOp,
						"default a:wildcard");
		MinionItemOp caseItem =
				new MinionItemOp("case-item-for-switch", OpType.wildcardOp,
						"case cond:bool then a:wildcard");

		SWITCH =
				new MultiItemGridOp("switch", "switch_statement", OpType.wildcardOp,
						"case", defaultCaseItem, caseItem);

		SWITCH
				.setDescription(
						"Switch evaluates to see if a stock matches any case. If none match,"
								+ " then the default case is used.");

		SWITCH.replacedWith = "#use if-else instead";

		MinionItemOp positionWeightItem =
				new MinionItemOp("percent-item-for-percentage-weights", OpType.wildcardOp,
						"weight:num percent for positions:bool");
		MinionItemOp defaultPositionWeightItem =
				new MinionItemOp("default-item-for-percentage-weights", OpType.wildcardOp,
						"default positions:bool:false");
		// The remainder here means 100% minus the sum of the given weights. For example, rows of
		// 30% and 50% leave 20% for the stocks matched by the default row.
		defaultPositionWeightItem
				.setDescription(
						"If your weights do not add up to 100%, then the remainder of your portfolio will be distributed from here."
								+ " If no securiites match, you will be in cash");

		PERCENTAGE_WEIGHTS =
				new MultiItemGridOp("percentage-weights", "position_weights", OpType.numOp,
						"weights", defaultPositionWeightItem, positionWeightItem);
		PERCENTAGE_WEIGHTS
				.setDescription(
						"Sets the position weights using the percentages given.   Negative weights represent shorts."
								+ " If the weights do not add up to 100%, then the default is used to invest in.");

		// Must run before adjustFrequencies and addDescriptions so that "list-of" is classed as
		// rare and can get a description.
		createListOp();


		// Only creates operators for a debugging account, so LEARN stays null otherwise.
		addDevOperators();
		
		// These two run last so they see every operator created above.
		adjustFrequencies();
		addDescriptions();
	}

	/**
	 * Creates the top-level roots. All of them go through globalRegister except the clipboard
	 * root.
	 */
	void initRoot() {
		BUY_ROOT = new RootOp("buy-after", OpType.boolOp, "Buy after");
		globalRegister(BUY_ROOT);

		SELL_ROOT = new RootOp("sell-after", OpType.boolOp, "Sell after");
		globalRegister(SELL_ROOT);

		// root
		FILTER_ROOT = new RootOp("filter-stocks", OpType.boolOp, "Editor");
		FILTER_ROOT.setType("PickFilterRoot");
		globalRegister(FILTER_ROOT);

		// root
		WATCHLIST_ROOT =
				new RootOp("watchlist-stocks", OpType.boolOp, "Watch List");
		WATCHLIST_ROOT.setType("WatchRoot");
		globalRegister(WATCHLIST_ROOT);

		// root -- not globally registered
		CLIPBOARD_ROOT = new RootOp("clipboard", OpType.wildcardOp, "Clipboard");
		CLIPBOARD_ROOT.setType("ClipboardRoot");

		// special root can hold both wildcardOps and boolop
		VAR_ROOT = new RootOp("var", OpType.wildcardOp, "variable");
		// The variable root is the only root here marked mustBeLocal. By contrast, createListOp
		// sets mustBeLocal false on the list operator.
		VAR_ROOT.mustBeLocal = true;
		VAR_ROOT.setType("VarRoot");
		globalRegister(VAR_ROOT);

		CUZ_ROOT = new RootOp("cuz-root", OpType.wildcardOp, "customize");
		CUZ_ROOT.setType("CustomizeRoot");
		globalRegister(CUZ_ROOT);
	}

	private void addDevOperators() {
		// isReady is checked before AuthService.get(), so the authentication service is not called
		// unless it is already up.
		if (ServiceUtil.isReady(AuthService.class)
				&& AuthService.get().isDebuggingAccount()) {
			// this should be a paired operator - because structure does not
			// really matter.
			
			// domain is target:bool:true 
			MinionItemOp domain =
					new MinionItemOp("domain-item-for-learn",
							OpType.boolOp, "domain is target:bool:true"
									);
			domain
					.setDescription(
							"Domain is the data set we draw the training and test data from");
			
			// The variable is called rebalance, but the operator it builds is the retrain item.
			MinionItemOp rebalance =
					new MinionItemOp("retrain-item-for-learn",
							OpType.boolOp, "retrain is target:bool:Import_255373"
									);
			rebalance
					.setDescription(
							"Retraining is when we retrain the model using the previous date with the new data. By default, we retrain yearly");
 
			// goal is target:num
			MinionItemOp goal =
					new MinionItemOp("goal-item-for-learn",
							OpType.numOp, "goal is target:num");
			goal
					.setDescription(
							"Goal is the value we are trying to predict");

			// custom hyperparameters target:bool:false
			MinionItemOp meta =
					new MinionItemOp("hyperparameters-item-for-learn",
							OpType.boolOp,
							"custom hyperparameters target:bool:false");
			meta.setDescription(
							"Hyperparameters that control machine learning.");

			// input is target:num
			MinionItemOp input =
					new MinionItemOp("input-item-for-learn",
							OpType.numOp, "input is target:num");
			input.setDescription("Input ");

			// The learn grid is built from the five items in this order: domain, retrain, goal,
			// hyperparameters, input.
			LEARN =
					new MultiItemGridOp("learn", "model", OpType.numOp,
							"predict", domain, rebalance, goal, meta, input);
			LEARN.setDescription("Machine Learning");
			
			TemplateOp random =
					new TemplateOp("random", OpType.numOp, "random using seed seed:num:42",
							"random", "rand");
			random.setDescription("A random number, uses the given seed");

			// This local variable hides the static field time within this block.
			TemplateOp time =
					new TemplateOp("time-after", OpType.numOp, "time after value:bool was true",
							"time after X was true");
			time.setDescription("Number of trading days"
					+ " since the given value was true");

			TemplateOp mod =
					new TemplateOp("modulus", OpType.numOp, "value:num modulus mod:num",
							"modulus");
			mod.setAlias("mod");
			mod.setDescription("modulus");


		}

	}

	/**
	 * Creates the list operator, which returns a string type over wildcard arguments and needs at
	 * least one argument.
	 */
	private void createListOp() {
		// Note - the list operator really should never escape. But it
		// does get expanded into comma separated values.
		LIST = new SeqOp("list-of", OpType.stringOp, OpType.wildcardOp,
				"arguments", "list");
		LIST.setDescription("A list of values. Returns nothing");
		LIST.minArgs = 1;
		LIST.verticalLabel = "List of values";

		// Allowed to appear outside its local scope, unlike VAR_ROOT, which must stay local.
		LIST.mustBeLocal = false; // can escape

		LIST.defaultVarName = "list_of_values";

	}

}
