/*
 * Groups the rows of a ticker table into labelled buckets on one numeric column and writes each
 * row's bucket label into its cat-index column. Default bucket boundaries per property come from
 * two wiki tables that init loads, one keyed by property names and one by regular expressions;
 * getFormat resolves a column name against them. sort stores the table, column and row count in
 * fields, then runs calcScale or calcUserScale, addEndValues, removeDups, calcSegmentLabels and
 * addCatsToTable in that order, each reading the segments list the step before it built.
 * updateSort picks either this bucketed sort or a plain multi-column sort for a map view.
 */
package eye.client.service.stock;

import eye.EyeWiki;
import eye.prop.Prop;
import eye.prop.PropLookupService;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.service.stock.TickerTable;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableUtil;
import eye.transfer.EyeType;
import eye.transfer.FetchService;
import eye.util.DataEntryException;
import eye.util.NumberUtil;
import eye.util.NumberUtil.NiceScale;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.vodel.common.DoubleListVodel;
import eye.vodel.common.DoubleListVodel.LabeledDouble;
import eye.vodel.common.IntVodel;
import eye.vodel.common.StringVodel;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TickerSorterService extends EyeService {
	
	/**
	 * Fields down to table hold the state of one sort call; sort sets them and the private helpers
	 * read them, so a later sort overwrites them.
	 */
	private int rowCount;
	private int colIndex;
	private String colName;
	/**
	 * Buckets in row order; each covers rows from startIndex up to but not including endIndex of
	 * the table after it is sorted.
	 */
	private List<Segment> segments;
	/**
	 * Index of the last row whose sort value is not NaN, found by scanning back from the end of
	 * the sorted table.
	 */
	private int lastRealIndex;
	private EyeTable table;
	/**
	 * Lower-cased base name mapped to its boundary text, one "label: value" line per boundary,
	 * built by init.
	 */
	private HashMap<String, String> keys;
	private Map<Pattern, String> keyRegexs;
	/**
	 * Maps each lower-cased name to the first name written in the same wiki row; getRealKeyName
	 * reads it.
	 */
	private final Map<String, String> keyMapping;

	public TickerSorterService() {
		keyMapping = new HashMap<>();
		setGlobalService(true);
		useLazyInit = true;
	}

	public static TickerSorterService get() {
		return ServiceUtil.requireService(TickerSorterService.class);
	}

	@Override
	public boolean isCritical() {
		return false;
	}

	public void addToDefault(String key, String value) {
		// keys exists only once init has run, so this fails with a null map before then.
		keys.put(formatKey(key), value);
	}

	public String getDefaultSort(String key) {
		return getFormat(key);
	}

	private String formatKey(String key) {
		key = TermVodel.getBaseName(key);
		return key.toLowerCase();
	}

	public String getFormat(String key) {
		String keyFormat = formatKey(key);
		// Lookup order: exact formatted name, then the Market_Rank format for any property guessed
		// to be out of 100, then the first regex that matches the key as given, not lower-cased.
		String answer = keys.get(keyFormat);
		if (answer == null) {
			Prop prop= PropLookupService.get().guessProp(keyFormat);			
			if (prop != null && prop.isOutOf100()) {
				return getFormat("Market_Rank");
			}
			for (Entry<Pattern, String> entry : keyRegexs.entrySet()) {
				boolean match = entry.getKey().matcher(key).matches();
				if (match) {
					return entry.getValue();
				}
			}
			return null;
		}
		return answer;
	}

	public ArrayList<LabeledDouble> getLabeledDoubles(String key, EyeType type) {
		String value = getFormat(key);
		// Boolean columns with no configured format still get two buckets, No at 0 and Yes at 1.
		if (value == null) {
			if (type == EyeType.Boolean) {
				return createTrueFalseDoubles();
			}
			return null;
		}
		return DoubleListVodel.calcDouble(value);
	}

	public ArrayList<LabeledDouble> getLabeledScale(String name, double[] values) {
		try {
			// The caller's array is sorted in place; NaN sorts last, and the copy that follows
			// keeps only the leading non-NaN values.
			Arrays.parallelSort(values);
			double[] compacted = new double[values.length];
			int index = 0;
			for (double f : values) {
				if (!Double.isNaN(f)) {
					compacted[index++] = f;
				}
			}
			values = Arrays.copyOf(compacted, index);
			// Fewer than two values, or all values equal, give no usable range, so no scale is
			// offered.
			if (values.length < 2 || values[0] == values[values.length - 1]) {
				return null;
			}
			int max = 6;
			NiceScale scale = NiceScale.calcFencePosts(max, values, true);
			ArrayList<LabeledDouble> accum = new ArrayList<LabeledDouble>();
			// An open "Up to" bucket is added only when the smallest value does not exceed the
			// rounded minimum.
			if (values[0] <= scale.getNiceMin()) {
				accum.add(new LabeledDouble("Up to " + NumberUtil.formatWithUnits(scale.getNiceMin()), values[0]));
			}
			double maxTick = scale.getNiceMax() - scale.getTickSpacing();
			for (double tick = scale.getNiceMin(); tick <= maxTick; tick += scale.getTickSpacing()) {

				accum.add(new LabeledDouble(ObjectUtil.format(tick, "to", tick + scale.getTickSpacing()), tick));
			}
			accum.add(new LabeledDouble(ObjectUtil.format(scale.getNiceMax(), " and up"), scale.getNiceMax()));
			// For a non-negative range wider than a million, a skewed spread is checked: if more
			// than half the values lie below the first tick, the linear buckets are replaced by
			// powers of ten.
			if (scale.getNiceMin() >= 0 && scale.getNiceMax() - scale.getNiceMin() > 1e6) {
				double endValue = scale.getNiceMin() + scale.getTickSpacing();
				int endIndex = 0;
				// count how many values fall below the first tick
				do {
					endIndex++;
				} while (values[endIndex] < endValue);
				if (endIndex > values.length / 2) {

					double base = 10;
					accum.clear();
					// The value one eighth of the way up picks the first cut; for 4500 the base
					// grows from 10 to 100 to 1000 and stops because 10000 is not below 4500,
					// giving "Up to 1000", "1000 to 10000" and so on until the base passes the
					// largest value.
					double firstCut = values[values.length / 8];
					while (base * 10 < firstCut) {
						base *= 10;
					}
					accum.add(new LabeledDouble("Up to " + NumberUtil.formatWithUnits(base), values[0]));
					while (base < values[values.length - 1]) {
						accum.add(new LabeledDouble(ObjectUtil.format(base, "to", base * 10), base));
						base *= 10;
					}
					accum.add(new LabeledDouble(ObjectUtil.format(base, " and up"), scale.getNiceMax()));
				}
			}
			return accum;
		} catch (Throwable e) {
			ServiceEnv.adminReport(e);
			return null;
		}
	}



	public String getRealKeyName(String key) {
		// A guessed property's name wins; otherwise the first name of the wiki row is used, and
		// failing both the lower-cased key itself.
		key = formatKey(key);
		Prop p=PropLookupService.get().guessProp(key);
		if (p!=null) {
			return p.getName();
		}
		String realKey = keyMapping.get(key);
		if (realKey == null) {
			Prop prop = PropLookupService.get().guessProp(key);
			if (prop != null) {
				realKey = prop.getName();
			} else {
				realKey = key;
			}
		}
		return realKey;
	}

	@Override
	public void init() {
		keys = new HashMap<>();
		keyRegexs = new HashMap<>();
		try {
			// The sorting table is read before the regex table so that "#" references in the regex
			// table can resolve against keys already loaded.
			Document doc = FetchService.get().getDocCachedToday(EyeWiki.getSorting());
			Element root = doc.getElementById("sorting-table");
			addDefaultSortOrder(root, false);
			Element regExRoot = doc.getElementById("regex-table");
			addDefaultSortOrder(regExRoot, true);

		} catch (Throwable e) {
			// Any failure, including a bad number in a cell, stops the load here and leaves only
			// the entries read so far.
			Log.severe("Could not load sorting table", e);
		}

		if (Log.isConfig("treeMap.sorting")) {
			Log.config("Using defaults" + keys.keySet(), "treeMap.sorting");
			Log.config("Using reg-exes" + keyRegexs.keySet(), "treeMap.sorting");
		}
	}

	/**
	 * 
	 * @param table
	 *            the EyeTable to sort
	 * @param field
	 *            the field to sort on
	 * @param max
	 *            the number of groups to break the table into
	 * @param list
	 *            an optional user-defined list of group boundaries
	 */
	public void sort(EyeTable table, String field, int max, ArrayList<LabeledDouble> list) {
		assert field != null;
		this.table = table;
		colIndex = table.findColumn(field);
		colName = field;
		rowCount = table.getRowCount();
		segments = new ArrayList<>();
		table.sortBy(colIndex);
		lastRealIndex = rowCount - 1;
		// After sortBy, rows whose value is NaN are skipped from the end so that only reported
		// values are split into buckets.
		while (lastRealIndex >= 0) {
			Object value = table.getValueAt(lastRealIndex, colIndex);
			if (!NumberUtil.isNan(value)) {
				break;
			}
			lastRealIndex--;
		}
		// At least two reported values are needed to form a scale.
		if (lastRealIndex < 1) {
			/*
			 * we cannot sort on the column, as we do not have enough reported values.
			 */
			throw new DataEntryException("Cannot sort on " + field + ", as we do not have enough reported values ");
		}
		// A Boolean column with no user list is split into No and Yes buckets.
		if (list == null && EyeType.Boolean == table.getType(colIndex)) {
			list = createTrueFalseDoubles();
		}
		if (list != null) {
			calcUserScale(list);
		} else {
			calcScale(max);
		}

		// The order of the steps below matters: end indexes must be set before empty buckets can
		// be found, and labels need the final ticks and values.
		addEndValues();

		removeDups();
		calcSegmentLabels(field);
		addCatsToTable();

		Log.config("sorted by " + field + " Segments are " + this.segments, "treeMap.sorting");
	}

	public void updateSort(TickerTable table, TickerMapVodel owner) {
		if (table == null) {
			return;
		}
		StringVodel sortByButton = owner.sortBy;
		String custom = sortByButton.getValue();
		// A stored sort column the table no longer has is cleared, quietly, and the default sort
		// is used.
		if (custom != null && !table.containsColumn(custom)) {
			custom = null;
			sortByButton.setValue(null, false);
		}
		boolean customSort = false;
		// "Sector" always uses the default sort, never the bucketed one.
		if (custom != null && !custom.equals("Sector")) {
			table.init();

			if (table.getRowCount() > 0) {
				customSort = true;
				TickerSorterService sorter = TickerSorterService.get();
				IntVodel customGroupMax = owner.sortByMax;
				int max = customGroupMax.getValue();
				DoubleListVodel vodel = owner.sortByList;
				sorter.sort(table, custom, max, vodel.getDouble());
			}
		}
		if (customSort) {
			Log.config(() -> "custom sort for " + owner.sortBy.getValue() + " list " + owner.sortByList.getValue(), "treeMap");
			// After bucketing, the view groups by the cat-index column that sort just filled.
			owner.setSortBy("cat-index");
		} else {
			Log.config(() -> "default sort for " + owner.sortBy.getValue() + " list " + owner.sortByList.getValue(), "treeMap");
			owner.useDefaultSort();
			String[] colNames = owner.getSortByColumns();

			int[] indexes = EyeTableUtil.getColumnIndexes(table, colNames);
			// Compares rows column by column in the owner's sort order, and the first column that
			// differs decides.
			table.sortBy((o1, o2) -> {
				for (int i : indexes) {
					int compare = ObjectUtil.compare(o1[i], o2[i]);
					if (compare != 0) {
						return compare;
					}
				}
				return 0;
			});
		}
		Log.config("Finished update sort for " + owner.sortBy.getValue() + " for  " + owner + "\n first row:" + table.toPrettyStringRow(0, false), "treeMap");

	}

	protected void addDefaultSortOrder(Element root, boolean useRegex) {
		assert root != null;
		// Each data row has three cells: property names, an optional label and a value; rows with
		// any other cell count are skipped.
		root = root.select("table").first();
		Elements elems = root.select("tr");
		StringBuilder accum = new StringBuilder();
		String currentProp = null;
		for (Element e : elems) {
			Elements row = e.select("td");
			if (row.size() == 3) {
				String prop = BrowserUtil.trim(row.get(0).text());
				String label = BrowserUtil.trim(row.get(1).text());
				String valueText = BrowserUtil.trim(row.get(2).text());
				// A non-empty property cell starts a new group, so the lines gathered so far are
				// stored under the previous group's names first.
				if (StringUtil.hasContent(prop)) {

					if (accum.length() > 0) {
						addKeys(useRegex, accum, currentProp);
					}
					currentProp = prop;
				}
				if (StringUtil.hasContent(valueText)) {
					// A value such as "#name" copies the boundaries already stored for name to
					// this row's property, and always into keys, even when reading the regex
					// table.
					if (valueText.startsWith("#")) {
						String key = formatKey(valueText.substring(1));
						String value = keys.get(key);
						accum.setLength(0);
						if (value == null) {
							Env.getRenderingService().report("<HTML>" + key + " should have been listed in the sorting defaults <h3> current keys </h3>"
									+ keys.keySet());
							continue;
						}
						addKeys(value, prop);

					} else {
						// A cell that is not a number throws here and ends the whole load in init.
						Double value = Double.parseDouble(valueText);
						if (StringUtil.hasContent(label)) {
							accum.append(label + ": ");
						}
						accum.append(value);
						accum.append("\n");
					}
				}
			}
		}
		// Stores the last group, which no later property cell flushes.
		addKeys(useRegex, accum, currentProp);
	}

	private void addCatsToTable() {
		int colIndex = table.findColumn("cat-index");
		int nextIndex = -1;
		int bucket = 0;
		String catLabel = null;
		// A row moves to the next bucket once it reaches the current bucket's end index; the first
		// row always takes bucket 0 since nextIndex starts at -1.
		for (int row = 0; row < rowCount; row++) {
			if (row >= nextIndex) {
				Segment segment = segments.get(bucket++);
				catLabel = segment.label;
				nextIndex = segment.endIndex;
			}
			table.setValueAt(catLabel, row, colIndex);

		}
		Log.config(ArrayUtils.toString(segments), "treeMap.sorting");
	}

	private void addEndValues() {
		Segment last = null;
		for (Segment segment : segments) {
			if (last != null) {
				// Each bucket ends where the next one starts, and endValue is the value of its
				// last row.
				last.endIndex = segment.startIndex;
				last.endTick = segment.startTick;
				if (last.endIndex > 0) {
					last.endValue = getValue(last.endIndex - 1);
				}
			}
			last = segment;
		}
		double lastValue = getValue(lastRealIndex);
		// The last tick is the next integer above the largest value: 7.3 gives 8, and 7.0 also
		// gives 8, so the top value stays below the end tick.
		double lastCand = Math.ceil(lastValue);
		if (NumberUtil.equal(lastValue, lastCand)) {
			last.endTick = lastValue + 1;
		} else {
			last.endTick = lastCand;
		}
		// When NaN rows exist, the last real bucket stops after lastRealIndex and a bucket with
		// NaN ticks covers the rest, which calcSegmentLabels labels "Unknown".
		if (lastRealIndex != rowCount - 1) {
			last.endIndex = lastRealIndex + 1;
			// extra segment for the rows without a reported value
			Segment unknown = new Segment();
			unknown.startTick = Double.NaN;
			unknown.startValue = Double.NaN;
			unknown.endTick = Double.NaN;
			unknown.endIndex = rowCount;
			segments.add(unknown);
		} else {
			last.endIndex = rowCount;
		}
	}

	private void addKeys(boolean useRegex, StringBuilder accum, String currentProp) {
		
		if (accum.length() > 0) {
			if (useRegex) {
				addRegEx(accum, currentProp);
			} else {
				addKeys(accum, currentProp);
			}
			accum.setLength(0);
		}
	}

	private void addKeys(CharSequence accum, String currentProp) {
		String realKey=null;
		// One property cell may list several comma-separated names that share the same boundaries.
		for (String key : currentProp.split(", *")) {
			if (realKey==null) {
				realKey=key;
			}
			key=formatKey(key);
			keys.put(key,accum.toString());
			keyMapping.put(key, realKey);
		}
	}

	private void addRegEx(StringBuilder accum, String currentProp) {
		for (String key : currentProp.split(", *")) {
			try {
				// Each comma-separated part is compiled on its own; a bad pattern is logged and
				// skipped, not fatal.
				Pattern p =Pattern.compile(key);
				keyRegexs.put(p,accum.toString());
			} catch(Throwable e) {
				Log.warning(currentProp+" was not a well formed reg ex");
			}
		}
	}

	private void calcScale(int max) {
		segments = new ArrayList<>();
		// Rows per bucket, rounded up: 100 reported values with max 6 give a slice of 17.
		int slice = (int) Math.ceil((lastRealIndex + 1f) / max);
		int index = 0;
		HashSet<Double> unique = new HashSet<Double>();
		// Distinct values are counted until they pass max; if they never do, each distinct value
		// becomes its own bucket.
		for (int i = 0; i <= lastRealIndex && unique != null; i++) {
			unique.add(getValue(i));
			if (unique.size() > max) {
				unique = null;
			}
		}
		while (index < lastRealIndex) {
			double last = (index == 0) ? -Double.MAX_VALUE : getValue(index - 1);
			// A bucket never starts inside a run of equal values: the index moves past rows equal
			// to the row before, then jumps a slice ahead.
			for (; index < lastRealIndex; index++) {
				double value = getValue(index);
				boolean equals = NumberUtil.equal(value, last);
				if (!equals) {
					Segment segment = new Segment();
					segment.startIndex = index;
					segment.startValue = value;
					segments.add(segment);
					index += slice;
					break;
				}
			}
		}
		if (unique != null) {
			createUniqueSegments(unique);
			return;
		}
		for (int i = 1; i < segments.size(); i++) {
			int startIndex = segments.get(i).startIndex;
			double[] range = new double[2];
			range[0] = getValue(startIndex - 1);
			range[1] = getValue(startIndex);
			// Later buckets get a rounded tick between the last value of the bucket before and
			// their own first value; the first bucket's start tick stays 0.
			double rounded = NiceScale.getNiceTick(range[0], range[1]);
			segments.get(i).startTick = rounded;

		}
	}

	private void calcSegmentLabels(String key) {
		String sortLabel = getSortLabel();
		for (Segment segment : segments) {
			if (segment.label == null) {

				// A bucket holding one row, or rows all of one value, is labelled by that value
				// instead of a range.
				if ((segment.size() == 1 || (NumberUtil.equal(segment.startValue, segment.endValue)))) {
					segment.label = ObjectUtil.format(segment.startValue) + sortLabel;
				}
				if (Double.isNaN(segment.startTick)) {
					segment.label = "Unknown ";
				}
			}
		}
		Segment first = segments.get(0);
		if (first.label == null) {
			first.label = "Up to " + ObjectUtil.format(first.endTick) + sortLabel;
		}
		int bucketIndex;
		for (bucketIndex = 1; bucketIndex < segments.size() - 1; bucketIndex++) {
			Segment target = segments.get(bucketIndex);
			if (target.label == null) {
				target.label = ObjectUtil.format(target.startTick) + " to " + ObjectUtil.format(target.endTick) + sortLabel;
			}
		}
		if (segments.size() > 1) {
			// After the loop bucketIndex is the last position, so the top bucket gets an open "and
			// over" label unless it already has one.
			Segment lastSeg = segments.get(bucketIndex);
			if (lastSeg.label == null) {
				lastSeg.label = ObjectUtil.format(lastSeg.startTick) + " and over " + sortLabel;
			}
		}
	}

	private void calcUserScale(ArrayList<LabeledDouble> list) {
		Collections.sort(list);
		Segment last = null;
		for (LabeledDouble l : list) {
			Segment next = new Segment();
			next.startTick = l.value;
			next.label = l.getLabel();
			segments.add(next);
			if (last != null) {
				last.endTick = next.startTick;
			}
			last = next;
		}
		// The top bucket has no upper bound, so any value above the last boundary lands in it;
		// values below the first boundary stay in the first bucket.
		last.endTick = Double.MAX_VALUE;
		Segment current = segments.get(0);
		current.startIndex = 0;
		int bucket = 0;
		for (int row = 0; row < rowCount; row++) {
			double value = table.getDouble(row, colIndex);
			if (Double.isFinite(value)) {
				// One value can pass several boundaries; each bucket passed gets start and end
				// equal to this row and so is empty, and removeDups later drops it. With
				// boundaries 0, 10 and 20 and values 5 then 25, the 10 bucket is left empty.
				while (value >= current.endTick) {
					current.endIndex = row;
					current = segments.get(++bucket);
					current.startIndex = row;
					current.startValue = getValue(row);
				}
			}
		}
		int lastUsed = segments.indexOf(current);
		// Buckets after the one holding the largest value get no rows and are cut off.
		segments = segments.subList(0, lastUsed + 1);

	}

	private ArrayList<LabeledDouble> createTrueFalseDoubles() {
		ArrayList<LabeledDouble> booleans = new ArrayList<LabeledDouble>();
		booleans.add(new LabeledDouble("No", (double) (0)));
		booleans.add(new LabeledDouble("Yes", (double) (1)));
		return booleans;
	}

	private void createUniqueSegments(HashSet<Double> unique) {
		segments.clear();
		ArrayList<LabeledDouble> doubles = new ArrayList<LabeledDouble>();
		for (Double value : unique) {
			// Each distinct value becomes one boundary; calcUserScale sorts them.
			doubles.add(new LabeledDouble((double) (value)));
		}
		calcUserScale(doubles);
	}

	private String getSortLabel() {
		if (colName.equals("score")) {
			return "(Return)";
		}
		return "";
	}

	/**
	 * the value of the sort column at the given row, as a double (or NaN)
	 */
	private double getValue(int index) {
		
		return table.getDouble(index, colIndex);
	}

	private void removeDups() {
		// Drops buckets that cover no rows; i steps back after a removal so the next bucket is not
		// skipped.
		for (int i = 0; i < segments.size(); i++) {
			Segment target = segments.get(i);
			if (target.startIndex == target.endIndex) {
				segments.remove(i);
				i--;
			}
		}
	}


	private static class Segment {
		int startIndex;
		int endIndex;
		double startTick;
		double endTick;
		double startValue;
		double endValue;
		String label;

		/**
		 * Number of rows in the bucket, since endIndex is exclusive.
		 */
		public int size() {
			return endIndex - startIndex;
		}

		@Override
		public String toString() {
			return label + ":" + startValue + "[" + startIndex + "] to "
					+ endValue + "[" + endIndex + "]";
		}

	}
}
