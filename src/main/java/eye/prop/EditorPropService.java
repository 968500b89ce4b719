/*
 * Lazily builds the global property map named "This" and offers helpers for ticker checks,
 * description macros, category overviews and Quandl permalinks. init must run setupConstants
 * first, because it compiles the ticker pattern and fills the text macros, global category
 * prefixes and auto suffixes. matchesTicker, formatDescription and isAuto all read that state.
 * create builds an entity through createEntity, then calls the addProgramatic and addAAII hooks,
 * which are empty here. init then adds four global props and installs the entity with setThis.
 */
package eye.prop;

import eye.data.stock.StockData;
import eye.service.EyeService;
import eye.transfer.EyeTable;
import eye.transfer.TsvLoader;
import eye.util.DataEntryException;
import eye.util.NamedObject;
import eye.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class EditorPropService extends PropLookupService {

	public final static boolean LOAD_AAII = false;
	private static Pattern TICKER_PATTERN;
	protected EyeTable fieldTable;
	public boolean useAuto;
	private final Map<String, String> textMacro = new HashMap<>();

	protected final Map<String, String> globalCats = new HashMap();

	public EditorPropService() {
		this.useLazyInit = true;

	}

	/**
	 * The name is upper-cased before matching, so "aapl" passes, as does "B7" through the
	 * letter-digit branch. "BRK.B" fails because the dot matches neither alternative.
	 */
	public static boolean matchesTicker(String propName) {
		propName = propName.toUpperCase();
		return TICKER_PATTERN.matcher(propName).matches();
	}

	public void addAAII(boolean global, PropMap entity) {
	}

	public void addProgramatic(PropMap entity) {
	}

	/**
	 * Only non-global names are upper-cased, validated as tickers (a DataEntryException on
	 * failure) and given an owner; both kinds get the name.
	 */
	public PropMap createEntity(String entityName, boolean global) {
		if (!global) {
			entityName = entityName.toUpperCase();
			if (!matchesTicker(entityName)) {
				throw new DataEntryException(entityName + " is not a valid security ticker");
			}
		}
		PropMap entity = new PropMap();

		if (!global)

			entity.setOwner(entityName);
		entity.setName(entityName);

		return entity;
	}

	/**
	 * Macros are applied only when a '#' is present. Each key is used as a regex in replaceAll, so
	 * "#LAG#" is replaced by the publishing-date note.
	 */
	public String formatDescription(String catDescription) {
		catDescription = StringUtil.removeExcelFormatting(catDescription);

		if (catDescription.contains("#")) {
			for (Map.Entry<String, String> e : textMacro.entrySet()) {
				catDescription = catDescription.replaceAll(e.getKey(), e.getValue());
			}
		}

		return catDescription;
	}

	/**
	 * Walks the props alphabetically, skipping hidden ones. Each category is listed once, at the
	 * position of its first visible member, and uncategorised props are listed themselves.
	 */
	public List<NamedObject> getOverview() {
		List<NamedObject> overview = new ArrayList();
		HashSet<Prop.PropCat> cats = new HashSet<>();
		for (Prop p : getThisEntity().allProps.getAlphabeticalList()) {
			if (p.isHidden()) {
				continue;
			}
			
			if (p.category != null) {
				if (cats.contains(p.category)) {
					continue;
				}
				overview.add(p.category);
				cats.add(p.category);
				continue;
			}
			overview.add(p);
		}
		return overview;
	}

	public Prop.PropCat getPropCat(String key) {
		return getThisEntity().cats.get(key);
	}

	/**
	 * The code runs from the start up to the first hyphen after the last slash. The Quandl data
	 * prefix becomes "Qd_" and slashes become dots, so a permalink ending
	 * "/FRED/GDP-Gross-Domestic-Product" looks up "Qd_FRED.GDP".
	 */
	public Prop getQuandlFromPermalink(String url) {
		int labelStart = url.indexOf("-", url.lastIndexOf("/"));
		String code = url;
		if (labelStart > 0) {
			code = url.substring(0, labelStart);
		}
		code = code.replace("https://www.quandl.com/data/" , "Qd_");
		code = code.replace("/", ".");
		return PropLookupService.get().getProp(code);
	}
	

	/**
	 * setupConstants joins both arrays into autoSuffixes.
	 */
	private final String[] qsMapping = "2Q 3Q 4Q 5Q 6Q 7Q 8Q".split(" ");
	private final String[] yearMapping = "2Y 3Y 4Y 5Y 6Y 7Y 8Y".split(" ");

	private ArrayList<String> autoSuffixes;

	/**
	 * Only the text after the last underscore is checked, so "Sales_4Q" is auto, "Sales_1Q" is
	 * not, and a name without an underscore never is. autoSuffixes is null until setupConstants
	 * runs.
	 */
	public final boolean isAuto(String entityName) {
		int end = entityName.lastIndexOf("_");
		if (end == -1) {
			return false;
		}
		String suffix = entityName.substring(entityName.lastIndexOf("_") + 1);
		if (autoSuffixes.contains(suffix)) {
			return true;
		}

		return false;
	}

	@Override
	protected void addLocks() {
		super.addLocks();
		new EyeService.MyLock("Quandl");
	}

	@Override
	protected PropMap create(String entityName, boolean global) {
		PropMap entity = createEntity(entityName, global);
		addProgramatic(entity);
		addAAII(global, entity);

		watch.report("Finished. We have " + entity.allProps.getSize() + " properties");
		return entity;
	}

	/**
	 * Null, empty or blank input gives null. Other input is trimmed and interned, so equal codes
	 * share one String instance.
	 */
	protected String getCode(Object object) {
		if (object == null) {
			return null;
		}
		String key = (String) (object);
		key = key.trim();
		if (StringUtil.isEmpty(key)) {
			return null;
		}
		return key.intern();
	}

	/**
	 * A null cell keeps the current value; otherwise the cell is cast unchecked to the current
	 * value's type.
	 */
	protected <T> T getValue(T curValue, Object rowObj) {
		if (rowObj == null) {
			return curValue;
		}
		return (T) (rowObj);

	}

	@Override
	protected void init() {
		setupConstants();

		watch.mark();
		// The fundamental field definitions from StockData are parsed as a TSV table into
		// fieldTable.
		String fundamentalFields = StockData.getProps();
		watch.report("Loaded fundemental fields");

		fieldTable = TsvLoader.load(fundamentalFields, false);

		watch.report("Loaded table");

		PropMap entity = create("This", true);

		// The calendar props are made global, and each records another prop name in replacedWith.
		Prop dayOfWeek = entity.create("Day_of_Week", "Day of the week",
				"Days of the week 0==Sunday, 1 == Monday,...", null).becomeGlobal();
		dayOfWeek.replacedWith = "DayOfWeek";

		Prop dayOfMonth = entity.create("Day_of_Month", "Day of the month",
				"Days of the month, 1-31 depending upon the month", null).becomeGlobal();
		dayOfMonth.replacedWith = "DayOfMonth";
		
		Prop month = entity.create("Month_of_Year", "Month of the year",
				"1-12, where 1 == January, 2 == Febuary,...", null).becomeGlobal();
		month.replacedWith = "MonthOfYear";
		
		Prop undefined = entity.create("Undefined", "An undefined value", "A value which does not exist<br><b>SPY.Employees = Undefined<b> <br/>.<br/> Use Undefined in an if-then-else to remove unwanted values from sequences.)", 
				null).becomeGlobal();
		undefined.opType = OpType.wildcardOp;

		setThis(entity);



		// entityNames starts empty only after "This" has been installed.
		entityNames = new HashSet<>();

		watch.report("Finished init");

	}

	protected void setupConstants() {
		TICKER_PATTERN = Pattern.compile("([A-Z]+)|(B[0-9])");

		textMacro.put("#LAG#",
				"<br><br>Note:In order to avoid fortune-telling, "
				+ "these results are indexed by their publishing date.  So, for example, "
				+ "if December's CPI was published January 5th, that CPI is only available as of January 5th.");

		globalCats.put("Fred_", "Fred: ");
		globalCats.put("Fed_", "Fed: ");
		globalCats.put("Sentiment_", "Sentiment: ");
		globalCats.put("Qd_", "Quandle: ");

		autoSuffixes = new ArrayList<>();
		autoSuffixes.addAll(Arrays.asList(qsMapping));
		autoSuffixes.addAll(Arrays.asList(yearMapping));
	}

}
