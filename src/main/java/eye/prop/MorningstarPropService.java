/*
 * Builds an entity's property map from a fundamentals table that setupConstants loads, so
 * setupConstants must run before create. For each table row, create builds an HTML description,
 * creates a Prop and expands it into time-shifted copies chosen by the row's time code. It then
 * dissolves categories that have a single child and gives each larger category a summary table of
 * its children. Categories dissolved while building the entity for which isThis is true are kept
 * in singletons, and fillBxProp reuses them when a later call gets an entity that isBx accepts.
 */
package eye.prop;

import eye.data.stock.StockData;
import eye.prop.Prop.Frequency;
import eye.prop.Prop.PropCat;
import eye.transfer.EyeTable;
import eye.transfer.TsvLoader;
import eye.util.NamedMap;
import eye.util.StringUtil;
import eye.util.logging.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

/** Loads properties from the Morningstar fundamentals table. */

public class MorningstarPropService extends EditorPropService {
	@Override
	public boolean isCritical() {
		return false;
	}

	/**
	 * Turns a unit code from the table into readable text for descriptions: "$" becomes "dollars",
	 * "Ratio" and "*" become "numbers", and any other code is returned unchanged.
	 */
	public String toUnitString(String unit) {
		switch (unit) {
		case "%":
			return "1 to 100";
		case "*":
		case "Ratio":
			return "numbers";
		case "$":
			return "dollars";
		case "?":
			return "true/false";
		}
		return unit;
	}

	/**
	 * Filled by setupConstants; computeFrequency treats these keys as important whatever their
	 * reported percentage is.
	 */
	private HashSet<String> importantProps;

	EyeTable morningstarTable;

	/**
	 * Persists across create calls, so fillBxProp only finds backtest props after an earlier
	 * create has run for the entity where isThis is true.
	 */
	private NamedMap<PropCat> singletons = new NamedMap<PropCat>();

	@Override
	protected PropMap create(String entityName, boolean global) {
		// ////////////// setup

		PropMap entity = createEntity(entityName, global);
		// Bx entities skip the table entirely and are filled from singletons that an earlier call
		// collected.
		if (isBx(entity)) {
			return fillBxProp(entity);
		}

		NamedMap<PropCat> cats = new NamedMap<PropCat>();
		entity.cats = cats;

		// Declared outside the loop because unit and catLabel pass the previous row's value into
		// getValue.
		String key = null;
		String catLabel = null;
		String replacedText = null;

		String catDescription = null;
		String timeLabel = null;
		String unit = null;
		String classification = null;
		// //////////////// work on table

		watch.report("Start work on table");
		// Columns are located once by header text, and every row is then read by these indices.
		int labelCol = morningstarTable.findColumn("Label");
		int nameCol = morningstarTable.findColumn("Name");
		int replacedCol = morningstarTable.findColumn("Replaced");
		int descCol = morningstarTable.findColumn("Description");
		int unitCol = morningstarTable.findColumn("Unit");
		int keywordCol = morningstarTable.findColumn("Keywords");
		int classificationCol = morningstarTable.findColumn("Classifications");
		int timeCodeCol = morningstarTable.findColumn("Time Code");

		int institutionalCol = morningstarTable.findColumn("Institutional?");
		int freqCol = morningstarTable.findColumn("Frequency%");

		String institutionalWarning = "<h3 title='This property is only available for institutional subscribers' style='color:"
				+ Prop.institutionalPropRefText
				+ "'> Available at Institutional Membership Level </h3> </HTML>";

		for (Object[] row : morningstarTable.getRows()) {
			key = getCode(row[nameCol]);
			if (key == null) {
				Log.warning("How did we get a null key in row:" + Arrays.toString(row));
				continue;
			}
			replacedText = getCode(row[replacedCol]);
			String oldNames = null;
			catDescription = formatDescription((String) row[descCol]);
			unit = getValue(unit, row[unitCol]);
			assert unit != null : key + " should not have a null";
			// The Institutional? and Frequency% cells are unboxed directly, so each row must hold
			// a Boolean and a Double there or unboxing throws.
			boolean institutional = (Boolean) row[institutionalCol];

			String keywords = null;
			if (row[keywordCol] != null) {
				keywords = (String) row[keywordCol];
				keywords = StringUtil.removeExcelFormatting(keywords);
			}

			classification = null;
			if (row[classificationCol] != null) {
				classification = (String) row[classificationCol];
				classification = StringUtil.removeExcelFormatting(classification);
			}

			catLabel = getValue(catLabel, row[labelCol]).trim();
			catLabel = StringUtil.removeExcelFormatting(catLabel);

			StringBuilder desc = new StringBuilder();
			// The Replaced cell takes three forms: "#text" becomes the heading text, "!names"
			// lists old names to register later and keeps the prop unreplaced, and any other value
			// names the replacing prop.
			if (replacedText != null) {

				desc.append("<h2>");
				if (replacedText.startsWith("#")) {
					desc.append(replacedText.substring(1));
				} else if (replacedText.startsWith("!")) {
					oldNames = replacedText;
					replacedText = null;
				} else {
					desc.append("Replaced by " + replacedText);
				}
				desc.append("</h2>");
			}

			desc.append(catDescription);
			double freq = (Double) row[freqCol];
			desc.append("<hr/>");

			Frequency frequency = null;
			// For example, a freq of 65 on a key that is not important yields "Majority reported,
			// expressed as <b>...</b>".
			if (freq > 0) {

				frequency = computeFrequency(key, desc, freq);
				desc.append(",  expressed");
			} else {
				desc.append("Expressed");
			}
			desc.append(" as <b>" + toUnitString(unit) + "</b>");

			if (StringUtil.hasContent(keywords)) {
				desc.append("<br>Keywords: <b>" + keywords + " </b>");
			}

			if (StringUtil.hasContent(classification)) {
				desc.append("<br>Classifications: <b>" + classification + " </b>");
			}

			if (institutional) {
				desc.append(institutionalWarning);
			}

			desc.append("<br/><br/>");
			catDescription = desc.toString();

			assert (StringUtil.notEmpty(catLabel));

			// Rows with no reported frequency whose description mentions a balance sheet or
			// statement are dropped before any Prop is created.
			if (freq == 0 && StringUtil.containsAny(catDescription, new String[] { "balance sheet",
					"statement" })) {
				Log.config("Skipping " + catLabel, "data");
				continue;
			}

			// equivalent to "rank"
			PropCat catObj = null;
			// Only global entities give categories to unreplaced rows; when several rows share a
			// key, the first row's label and description are kept.
			if (global && replacedText == null) {
				catObj = cats.get(key);
				if (catObj == null) {
					catObj = new PropCat();
					catObj.setName(key);
					catObj.setLabel(catLabel);
					catObj.setDescription(catDescription);
					catObj.classifications = classification;
					cats.put(catObj);
				}
			}

			Prop prop = entity.create(key, catLabel, catDescription, catObj, false);
			prop.frequency = frequency;
			prop.isInstitutional = institutional;
			prop.source = "MS";
			prop.keywords = keywords;
			assert catLabel != null;
			prop.setTreeName(catLabel);
			prop.replacedWith = replacedText;
			assert unit != null;
			prop.setMUnit(unit);
			assert prop.getUnit() != null : catLabel + " should not be null";
			prop.setTimeLabel(timeLabel);

			// Every matching prefix applies, so the last matching entry decides the tree name.
			for (Map.Entry<String, String> globalPrefix : globalCats.entrySet()) {
				if (key.startsWith(globalPrefix.getKey())) {
					prop.setTreeName(globalPrefix.getValue() + catLabel);
					prop.global = true;
				}
			}

			// String.valueOf turns a null code into "null", which falls through to the default
			// warning instead of throwing in the switch.
			String timeCode = getValue(null, row[timeCodeCol]);
			switch (String.valueOf(timeCode)) {
			// "Q" produces copies for 1Q through 8Q plus 1Y through 7Y; "T12M" adds a
			// trailing-twelve-months copy as well.
			case "Q":
				genQs(prop);
				genYears(prop);
				break;
			case "T12M":
				genQs(prop);
				genTs(prop);
				genYears(prop);
				break;
			case "Global":
			case "Results":
				addKeyword(prop, "global");
				prop.register();
				prop.becomeGlobal();
				break;

			case "Summary":
				prop.register();
				break;

			case "Daily":
				addKeyword(prop, "daily");
				prop.register();
				break;
			default:
				Log.warning(timeCode + " not handled");
				break;
			}
			if (oldNames != null) {
				// Drops the leading "!" and splits on commas with optional spaces, so "!OldA ,
				// OldB" registers OldA and OldB.
				for (String oldName : oldNames.substring(1).split(" *, *")) {
					prop.registerUsingOldName(oldName);
				}
			}
		}
		watch.report("Finished props");

		StringBuilder b = new StringBuilder();
		// After a removal, i is decremented so the same index is read again on the next pass.
		for (int i = 0; i < cats.getSize(); i++) {
			PropCat cat = cats.get(i);

			// A category with one child is dissolved: the child loses its category and is shown on
			// its own.
			if (cat.children.size() == 1) {
				Prop prop = cat.children.get(0);
				prop.category = null;
				cats.remove(cat.getName());

				/** A singleton. We save these so we can do a backtest prop */
				if (entity.isThis()) {
					singletons.put(cat);
				}
				i--;
			} else {
				// The builder is reused; the category's description and the table header are
				// written just before the first child's row.
				b.setLength(0);
				for (Prop prop : cat.children) {
					if (b.length() == 0) {
						b.append(cat.getDescription());
						b.append("<table class='data-table'><tr><td><b>Property</b></td><td><b>Summary</b></td></tr>");
					}
					b.append("<tr><td><font>")//
							.append(prop.getName())//
							.append("</td>");
					// A retired prop gets only its name cell, and its replacement is looked up
					// only to warn when it cannot be found.
					if (prop.isRetired()) {
						Prop replaced = getProp(prop.replacedWith);
						if (replaced == null) {
							Log.warning(prop.replacedWith + " does not exist");

						}
					} else {
						b.append("<td>").append(prop.getTimeLabel()).append("</td></tr>");
					}
				}
				b.append("</table>");
				cat.setDescription(b.toString());
			}
		}

		watch.report("Finished. We have " + entity.allProps.getSize() + " properties");

		addProgramatic(entity);
		addAAII(global, entity);
		watch.report("Now added AAII props," + entity.allProps.getSize() + " properties");
		return entity;
	}

	protected PropMap fillBxProp(PropMap entity) {
		// Copies into the bx entity each saved singleton whose classifications text contains
		// "backtest".
		for (PropCat p : singletons) {
			if (p.classifications != null && p.classifications.contains("backtest")) {
				Prop prop = getProp(p.getName());
				prop.copy(entity);
			}
		}
		return entity;
	}

	@Override
	protected void setupConstants() {
		// The parent's constants are set up first, and then the table is parsed from the text that
		// StockData.getMProps returns.
		super.setupConstants();
		String fundamentalFields = StockData.getMProps();
		watch.report("Loaded fundemental fields");
		morningstarTable = TsvLoader.load(fundamentalFields, false);
		String[] importantPropArray = { "NumMatched", "RawClose", "LongTermDebt", "MorningstarSectorCode",
				"EPS", "FreeCashFlow", "TotalAssets", "TotalCapitalization", "PSRatio", "Beta", "Industry",
				"DividendYield", "EnterpriseValue", "TotalLiabilities", "TotalDebt", "NetIncome", "DilutedAverageShares",
				"OperationMargin", "MarketCap", "OperatingCashFlow", "High", "GrossMargin", "AccountsPayable", "CFYield",
				"Sector", "IsDepositaryReceipt", "GrossProfit", "CostOfRevenue", "ROE", "CurrentRatio", "CurrentAssets",
				"DividendPerShare", "Year", "IsPlaceholder", "Low", "PE", "Volume", "TotalRevenue", "AccountsReceivable",
				"SharesOutstanding", "Close", "PBRatio" };
		importantProps = new HashSet<String>();
		for (String key : importantPropArray) {
			importantProps.add(key);
		}
	}

	/**
	 * Appends with a comma: a blank keywords value becomes "global", and "x" becomes "x,daily".
	 */
	private void addKeyword(Prop prop, String newKeyword) {
		if (StringUtil.isBlank(prop.keywords)) {
			prop.keywords = newKeyword;
		} else {
			prop.keywords += "," + newKeyword;
		}
	}

	/**
	 * Important keys always map to important. Otherwise the thresholds are exclusive: above 80 is
	 * standard, above 50 is frequent, above 10 is irregular, and the rest are rare, so exactly 80
	 * is frequent and exactly 10 is rare.
	 */
	private Frequency computeFrequency(String key, StringBuilder desc, double freq) {
		String freqText;
		Frequency frequency = null;

		if (importantProps.contains(key)) {
			frequency = Frequency.important;
			desc.append("<b>Normally</b> reported and often used");
		} else if (freq > 0) {
			if (freq > 80) {
				freqText = "Normally";
				frequency = Frequency.standard;
			} else if (freq > 50) {
				freqText = "Majority";
				frequency = Frequency.frequent;
			} else if (freq > 10) {
				freqText = "Some";
				frequency = Frequency.irregular;
			} else {
				freqText = "A Few";
				frequency = Frequency.rare;
			}
			desc.append("<b>" + freqText + "</b> reported");
		}
		return frequency;
	}

	/**
	 * Creates eight quarterly copies, 1Q through 8Q, each labelled with its time.
	 */
	private void genQs(Prop prop) {
		prop.copy("1Q", "1 Quarter Ago");
		for (int i = 2; i < 9; i++) {
			String timeLabel = i + " Quarters Ago";
			prop.copy(i + "Q", timeLabel);
		}
	}

	private void genTs(Prop prop) {
		prop.copy("T12M", "Trailing 12 months");
	}

	/**
	 * Creates seven yearly copies, 1Y through 7Y.
	 */
	private void genYears(Prop prop) {
		prop.copy("1Y", "1 Year Ago");
		for (int i = 2; i < 8; i++) {
			String timeLabel = i + " Years Ago";
			prop.copy(i + "Y", timeLabel);
		}
	}
}
