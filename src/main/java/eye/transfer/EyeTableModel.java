/*
 * Adapts an EyeTable to Swing's AbstractTableModel: row counts, column names, types and cell
 * values are all read from the wrapped table, and updates write straight into the table's row
 * arrays and then fire a full data-changed event. The class also builds display labels for columns
 * (HTML for plot and monte names), estimates column widths in characters, and finds value ranges
 * for scaled display. A model has a lifecycle: after kill the dead flag makes the checkDead
 * assertions in the getters fail, and toHandle gains a DEAD prefix. Each instance takes a stamp
 * from a static counter, and that stamp shows up in its handle and in config log messages.
 */
package eye.transfer;

import com.jidesoft.chart.util.Pair;
import com.jidesoft.grid.ToolTipSupport;

import eye.NameInfo;
import eye.client.EyeTypeLinker;
import eye.swing.ColorService;
import eye.swing.Styles;
import eye.util.FileUtil;
import eye.util.HasHandle;
import eye.util.HtmlUtil;
import eye.util.JSoupUtil;
import eye.util.NumberUtil;
import eye.util.PrettyPrintable;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

public class EyeTableModel extends AbstractTableModel implements PrettyPrintable, ToolTipSupport, Cloneable,
		HasHandle {

	/**
	 * A static counter shared by every model; each new model takes the next value as its stamp, so
	 * the first model has stamp 1.
	 */
	private static int STAMPER;
	protected final EyeTable table;
	/**
	 * Created lazily by setDisplayedChars; an entry here overrides the computed width estimate for
	 * that column id.
	 */
	private Map<String, Integer> colCharMap;
	protected int stamp = ++STAMPER;
	private boolean dead;

	public EyeTableModel(EyeTable table) {
		this.table = table;
		// The column check runs only under assertions; table.init is called before any column or
		// row is read through this model.
		assert table.getColumnNames().size() > 0 : table.toHandle() + " has no columns!";
		table.init();
		config(new Callable<String>() {

			@Override
			public String call() throws Exception {
				return "Created Eye Table Model " + toHandle();
			}
		});
	}

	// default label maker for table columns
	// note: we also handle NameInfo labels here
	public static String formatColumnLabel(String name) {
		// Fixed names are checked before prefixes, then "monte-" names go to formatMonte and plot
		// names go to NameInfo labels.
		if (name.equals("SPY")) {
			return "S&P 500";
		}
		if (name.equals("Russell 2000")) {
			return "Small Caps";
		}
		if (name.startsWith("monte-")) {
			return formatMonte(name);
		}
		String label = name;
		label = label.replace("<HTML>", ""); // hack to test ... bad thing to do

		// is this a new style EyeTable with column names that are actually
		// labels?
		if (label.startsWith("plot_") || label.startsWith("plot-")) {
			// convert to the label
			String formatted = NameInfo.getLabel(label);
			// Filter and score plot columns get colored HTML with a small second line, "(bought)"
			// or "(returned)".
			if (label.endsWith("-filter")) {
				formatted = "<font color=" + ColorService.filteredOnColor + ">" + formatted + "<br>"
						+ Styles.Fonts.s2("(bought)") + "</font>";
			} else if (label.endsWith("-score")) {
				formatted = "<font color=" + ColorService.scoredOnColor + ">" + formatted + "<br>"
						+ Styles.Fonts.s2("(returned)") + "</font>";
			}
			return formatted;
		}
		// Other names have dashes and underscores turned into spaces before title casing and
		// camel-case splitting, so "total-return" becomes "total return" first.
		label = label.replace("-", " ");
		label = label.replace("_", " ");
		label = StringUtil.convertToTitleCase(label);

		// add space between javaNormalForm names
		label = StringUtil.addSepToJavaNormalFormName(label, " ");
		return label;
	}

	// default plain text label maker for table columns
	// note: we also handle NameInfo labels here
	public static String formatColumnLabelAsText(String name) {
		if (name.equals("SPY")) {
			return "S&P 500";
		}
		if (name.equals("Russell 2000")) {
			return "Small Caps";
		}
		if (name.startsWith("monte-")) {
			return JSoupUtil.toText(formatMonte(name));
		}
		String label = name;
		label = label.replace("<HTML>", ""); // hack to test ... bad

		// is this a new style EyeTable with column names that are actually
		// labels?
		if (label.startsWith("plot_") || label.startsWith("plot-")) {
			// convert to the label
			label = NameInfo.getLabel(label);
		}
		label = label.replace("-", " ");
		label = label.replace("_", " ");
		label = StringUtil.convertToTitleCase(label);
		// add space between javaNormalForm names
		label = StringUtil.addSepToJavaNormalFormName(label, " ");
		return label;
	}

	private static String formatMonte(String name) {
		try {
			// hack to reformat info for easier viewing
			name = name.substring("monte-".length());
			// Trace: "monte-x:a=1,b=2" becomes "x:a=1,b=2", and vars is "a=1,b=2"; with no colon,
			// indexOf gives -1 and vars is the whole remainder.
			int split = name.indexOf(":");
			String vars = name.substring(split + 1);
			StringBuilder accum = new StringBuilder();
			accum.append("<font size=3>Monte of<br>");
			for (String keyValue : vars.split(",")) {
				// Only the value after each "=" is kept; a pair without "=" throws here and is
				// caught below.
				String value = keyValue.split("=")[1];
				accum.append(value);
				accum.append(", ");
			}
			// Drops the trailing ", ", so the example yields "<font size=3>Monte of<br>1, 2".
			accum.delete(accum.length() - 2, accum.length());
			return accum.toString();
		} catch (Throwable e) {
			// Any parse failure is logged, and a filename-sanitized form of the name is shown
			// instead.
			Log.severe("While parsing " + name, e);
			return FileUtil.sanitizeFilename(name);
		}

	}

	// assert we are not dead
	// note: model table is part of handle
	public void checkDead() {
		// Runs only when assertions are enabled; with them off, a killed model keeps serving
		// values.
		assert !dead : toHandle() + " should not be dead!";
	}

	public boolean containsColumn(String columnName) {
		return table.containsColumn(columnName);
	}

	public double[] createDoubleColumn(int colIndex) {
		double accum[] = new double[getRowCount()];
		for (int i = 0; i < getRowCount(); i++) {
			accum[i] = NumberUtil.toDouble(getValueAt(i, colIndex));
		}
		return accum;
	}

	public double[] createDoubleColumn(String col) {
		return createDoubleColumn(findColumn(col));
	}

	public boolean ensureTableModelListenerIsAdded(TableModelListener n) {
		for (TableModelListener listener : getTableModelListeners()) {
			// Compares by identity, and returns true only when the listener was newly added.
			if (listener == n) {
				return false;
			}
		}
		addTableModelListener(n);
		return true;
	}

	@Override
	public int findColumn(String columnName) {
		return table.findColumn(columnName);
	}

	@Override
	public void fireTableDataChanged() {
		// The message is passed as a Callable, so its text is built only when that Callable is
		// called.
		config(new Callable<String>() {
			@Override
			public String call() {
				return table.getName() + " data change fired";
			}
		});
		super.fireTableDataChanged();
	}

	public String formatValueAt(int rowIndex, int colIndex) {
		EyeType type = table.getColumnTypes().get(colIndex);
		return type.format(getValueAt(rowIndex, colIndex));
	}

	public int getAbsoluteIndex(int index) {
		// An identity mapping here: absolute and relative row indexes are the same;
		// getRelativeIndex mirrors it.
		return index;
	}

	public int getCharsInColumnEstimate(String id) {
		String longest = null;
		// An explicit setDisplayedChars value is returned as is, without the clamping applied
		// below.
		if (colCharMap != null) {
			Integer val = colCharMap.get(id);
			if (val != null) {
				return val;
			}
		}

		// really important for table layout is how big we expect the columns to be
		int col = -1, colBox = 0;
		// The display type, not the stored type, decides the width, so a column named like
		// "GainPct" is sized as a Percent at 10.
		EyeType type = getDisplayType(id);
		col = getColumnIndex(id);
		String val;
		switch (type) {
		case String:
			if (id.equals("ticker-id")) {
				return 30;
			}
			// edge case to deal with company names have null values to start
			for (int i = 0; i < getRowCount(); i++) {
				val = (String) getValueAt(i, col);
				if (val != null && val.length() > colBox) {
					colBox = val.length();
					longest = val;
					if (colBox > 80) {
						break;
					}
				}
			}
			// A column with only nulls, such as company names not yet loaded, falls back to 30.
			if (longest == null) {
				// no values yet, just say 30
				return 30;
			}
			colBox = longest.length();
			break;
		case StringList:
			colBox = 80;
			break;
		case Date:
		case DateOnly:
			colBox = 12;
			break;
		case DateTime:
			colBox = 15;
			break;
		case homework:
		case pickFilter:
			colBox = 20;
			break;
		case DateList:
			colBox = 60;
			break;
		case Boolean:
		case Float:
		case Percent:
		case Long:
		case Integer:
			colBox = 10;
			break;
		case Price:
			colBox = 13;
			break;
		default:
			Log.warning("Not dealing with type " + type);
			colBox = 30;
		}

		// clamped value
		colBox = Math.min(colBox, 80);
		colBox = Math.max(colBox, 10);
		return colBox;
	}

	public int getColumn(String key) {
		checkDead();
		// Gives -1 for an unknown column, whereas getColumnType(String) throws.
		if (table.containsColumn(key)) {
			return findColumn(key);
		}
		return -1;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		checkDead();
		List<EyeType> columnTypes = table.getColumnTypes();
		// Declared column types are mapped through EyeTypeLinker; without them, the class of the
		// first row's value is used, and an empty table defaults to Double.
		if (columnTypes != null) {
			return EyeTypeLinker.getType(table.getColumnTypes().get(columnIndex));
		} else if (table.getRowCount() > 0) {
			return table.getValueAt(0, columnIndex).getClass();
		} else {
			// just a default fall back
			return Double.class;
		}
	}

	@Override
	public int getColumnCount() {
		return table.getColumnNames().size();
	}

	public int getColumnIndex(String key) {
		return table.getColumnNames().indexOf(key);
	}

	public String getColumnLabel(int colIndex) {
		checkDead();
		String label = table.getLabel(colIndex);
		// An explicit label on the table wins over any formatting of the name.
		if (label != null) {
			return label;
		}
		String name = getColumnName(colIndex);
		label = formatColumnLabel(name);

		// hack to allow use to merge category labels with text when
		// displaying labels, TODO: find real solution
		if (label.contains(":") && !HtmlUtil.isProbablyHTML(label)) {
			int last = label.lastIndexOf(":");
			String prefix = label.substring(0, last);
			String rest = label.substring(last + 1).trim();
			label = Styles.Fonts.s2("<p><nobr>" + prefix + "</nobr></p>", "#5E0083")
					+ "<nobr>" + rest + "</nobr>";
		}
		return label;
	}

	/**
	 * the label for the named column
	 */
	public final String getColumnLabel(String colName) {
		return getColumnLabel(findColumn(colName));
	}

	// the string text id for the column (effectively id)
	@Override
	final public String getColumnName(int column) {
		checkDead();
		return table.getColumnNames().get(column);
	}

	public EyeType getColumnType(int index) {
		return table.columnTypes.get(index);
	}

	public EyeType getColumnType(String id) {
		int index = findColumn(id);
		// Throws on an unknown column instead of indexing with -1.
		if (index == -1) {
			throw new IllegalStateException("Could not find column " + id);
		}
		return table.columnTypes.get(index);
	}

	public EyeType getDisplayType(String name) {
		// String type is most likely wrong here
		EyeType type = getColumnType(name);
		// display overrides based on the column name or zoom
		if (name.startsWith("Change_") || name.endsWith("%") || name.endsWith("Pct")
				|| name.equals("score") || name.equals("Score") || getTable().getZoom(getColumnIndex(name))) {
			type = EyeType.Percent;
		} else if (StringUtil.endsWithAnyIgnoreCase(name, "price", "value")) {
			type = EyeType.Price;
		} else if (name.endsWith("Code")) {
			type = EyeType.Coded;
		}
		return type;
	}

	public final double getDoubleAt(int rowIndex, int colIndex) {
		return NumberUtil.toDouble(getValueAt(rowIndex, colIndex));
	}

	// the range of values to use
	public Pair<Double, Double> getRange(Object columnId) {
		int column = table.findColumn(columnId);
		// Only unscaled columns consult the tooltip of the TermVodel found in Env under the column
		// name; scaled columns always scan their data.
		if (!isScaled(column)) {
			String name = table.getColumnName(column);
			TermVodel v = (TermVodel) Env.get(name);
			if (v != null) {
				// pull it from the tooltip
				if (v.getToolTip() != null && v.getToolTip().contains("range:")) {
					try {
						// "range: 0 to 100" yields (0.0, 100.0); a tooltip that does not match or
						// does not parse is reported, and the data scan below is used instead.
						Pattern p = Pattern.compile("range: ?(.+) to (.+)");
						Matcher matcher = p.matcher(v.getToolTip());
						if (matcher.find() && matcher.groupCount() == 2) {
							double start = NumberUtil.parseDouble(matcher.group(1));
							double end = NumberUtil.parseDouble(matcher.group(2));
							return new Pair(start, end);
						}
						Env.report(v.toHandle() + " had a mis formatted range:\n" + v.getToolTip());
					} catch (Throwable e) {
						Env.report(v.toHandle() + " had a mis formatted range:\n" + v.getToolTip());
					}
				}
			}
		}

		int rowCount = getRowCount();
		// Starts from -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive double,
		// not the most negative one.
		double maxAccum = -Double.MAX_VALUE;
		double minAccum = Double.MAX_VALUE;
		boolean atLeastOne = false;
		for (int row = 0; row < rowCount; row++) {
			Number val = (Number) getValueAt(row, column);
			if (val != null) {
				double doubleV = val.doubleValue();
				// Nulls and NaN are skipped; every other cell in the column must be a Number.
				if (!Double.isNaN(doubleV)) {
					maxAccum = Math.max(maxAccum, doubleV);
					minAccum = Math.min(minAccum, doubleV);
					atLeastOne = true;
				}
			}
		}

		// Null means no usable number was found, so callers must handle a missing range.
		if (!atLeastOne) {
			return null;
		}
		return new Pair(minAccum, maxAccum);
	}

	public int getRelativeIndex(int absoluteIndex) {
		return absoluteIndex;
	}

	@Override
	public int getRowCount() {
		return table.getRowCount();
	}

	public EyeTable getTable() {
		return table;
	}

	@Override
	public String getToolTipText(int columnIndex) {
		return table.getColumnNames().get(columnIndex);
	}

	@Override
	public Object getValueAt(int rowIndex, int colIndex) {
		checkDead();
		return table.getValueAt(rowIndex, colIndex);
	}

	public final Object getValueAt(int rowIndex, String column) {
		checkDead();
		int colIndex = table.findColumn(column);
		return getValueAt(rowIndex, colIndex);
	}

	public final Object getValueById(int rowIndex, int column) {
		// Rows are looked up by id through the table rather than by position; a missing row is
		// caught only by the assertion.
		Object[] row = table.getRowById(rowIndex);
		assert row != null : " How did " + rowIndex + " get to be null with " + table.toHandle() + " row count:"
				+ table.getRowCount();
		return row[column];
	}

	public final Object getValueById(int rowIndex, String column) {
		int colIndex = table.findColumn(column);
		return getValueById(rowIndex, colIndex);
	}

	public boolean isScaled(int i) {
		return table.getZoom(i);
	}

	public void kill() {
		config(new Callable<String>() {
			@Override
			public String call() {
				return "Killing table model:" + toHandle();
			}
		});
		// After this, the getters that call checkDead fail under assertions, while toHandle still
		// works and reports DEAD.
		dead = true;
	}

	public void removeById(Object rowId, boolean isLast) {
		table.removeRowById(rowId, isLast);
	}

	// set how many characters we want to display in a particular column
	public void setDisplayedChars(String col, int colChars) {
		// The map exists only once a width is set, and getCharsInColumnEstimate checks for null
		// before reading it.
		if (colCharMap == null) {
			colCharMap = new HashMap();
		}
		colCharMap.put(col, colChars);
	}

	@Override
	public String toHandle() {
		if (dead) {
			return "DEAD:" + getTable().toHandle() + " Model " + stamp;
		}
		return getTable().toHandle() + " Model " + stamp;
	}

	// method to let us debug the row easily - useful in debugging sessions
	public String toPrettyRow(int rowIndex, boolean showColumns) {
		StringBuilder builder = new StringBuilder();
		if (showColumns) {
			// Header and cells are laid out in fixed EyeTable.PRETTY_PRINT_COL_SIZE columns, using
			// the same formatting as formatValueAt.
			builder.append(StringUtil.columns(EyeTable.PRETTY_PRINT_COL_SIZE, table.getColumnNames()));
			builder.append("\n");
		}
		for (int columnIndex = 0; columnIndex < getColumnCount(); columnIndex++) {
			builder.append(StringUtil.columns(EyeTable.PRETTY_PRINT_COL_SIZE,
					new String[] { formatValueAt(rowIndex, columnIndex) }));
		}
		return builder.toString();
	}

	@Override
	public String toPrettyString() {
		StringBuilder b = new StringBuilder();
		toPrettyString("\n", b);
		return b.toString();
	}

	@Override
	public void toPrettyString(String prefix, StringBuilder b) {
		// A missing table prints a placeholder instead of throwing.
		if (table == null) {
			b.append(prefix + " No table");
			return;
		}
		table.init();
		b.append(prefix);
		b.append(StringUtil.columns(EyeTable.PRETTY_PRINT_COL_SIZE, table.getColumnNames()));
		int rowsToPrint = 0;
		int numRows = getRowCount();
		int numCols = getColumnCount();
		for (int rowIndex = 0; rowIndex < numRows; rowIndex++) {
			b.append(prefix);
			// With NUM_ROWS_TO_SHOW as N, rows 0 to N are printed before the cut-off line is
			// written.
			if (rowsToPrint++ > EyeTable.NUM_ROWS_TO_SHOW) {
				int numRowsLeft = numRows - rowsToPrint;
				b.append(numRowsLeft + " left ...");
				break;
			}
			for (int colIndex = 0; colIndex < numCols; colIndex++) {
				b.append(StringUtil.pad(formatValueAt(rowIndex, colIndex), EyeTable.PRETTY_PRINT_COL_SIZE));
			}
		}
	}

	@Override
	public String toString() {
		return toHandle();
	}

	public void update(int rowIndex, String column, Object value) {
		// Looks up the row by position; updateById finds it by id instead, and both write through
		// updateRow.
		Object[] target = getTable().getRow(rowIndex);
		updateRow(target, column, value);
	}

	public void updateById(Object id, String column, Object value) {
		Object[] target = table.getRowById(id);
		updateRow(target, column, value);
	}

	public void updateRow(Object[] target, String column, Object value) {
		int colIndex = findColumn(column);
		// The type check runs only under assertions; the value goes straight into the row array,
		// and a full data-changed event follows rather than a single-cell update.
		assert table.typeCheck(value, colIndex);
		target[colIndex] = value;
		fireTableDataChanged();
	}

	private void config(Callable<String> message) {
		// Every lifecycle and data-change message of this class is logged at config level under
		// the "table" category.
		Log.config(message, "table");
	}

}
