/*
 * Keeps a table of named, typed columns with one Object[] per row, and the per-column extras
 * (colors, descriptions, zooms, labels) as lists stored under fixed keys in the inherited data
 * map, one entry per column position. The names list and the EyeType list run in parallel; when
 * types are missing or short, they are inferred from the column names. A table may hold unparsed
 * TSV text in rawData, and init parses it through TsvLoader before most reads and additions.
 * Lookup by id goes through a HashMap from the index column's value to its row, built lazily and
 * dropped whenever rows are added or removed. Row and type checks are asserts, so they run only
 * when assertions are enabled.
 */
package eye.transfer;

import eye.NameInfo;
import eye.service.ConnectionService;
import eye.util.BooleanUtil;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.EyeMap;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.charactoristic.Filter;
import eye.util.collection.AbstractIterable;
import eye.util.collection.ArrayUtil;
import eye.util.logging.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.ArrayUtils;

public class EyeTable extends EyeData {

	public static int PRETTY_PRINT_COL_SIZE = 30;

	public static String COLUMN_NAMES = "columnNames";
	public static String COLUMN_TYPES = "columnTypes";
	public static String COLUMN_COLORS = "columnColors";
	public static String COLUMN_ZOOMS = "columnZooms";
	public static String COLUMN_LABELS = "columnLabels";
	public static String COLUMN_DESCRIPTIONS = "columnDescriptions";

	public static int NUM_ROWS_TO_SHOW = 10;

	public String exportNullToken = "NULL";
	public String exportFalseToken = "FALSE";
	public String exportTrueToken = "TRUE";

	// COLUMN_NAMES
	public ArrayList<String> columnNames = new ArrayList<String>();
	// COLUMN_TYPES
	protected ArrayList<EyeType> columnTypes;
	/**
	 * Each array is one row whose cells line up with columnNames by position; the add methods
	 * store the caller's array itself rather than a copy.
	 */
	protected ArrayList<Object[]> rows = new ArrayList<Object[]>();

	// optimization fields

	//NOTE: when adding columns/rows etc we must be carefull to set id to null again

	private transient HashMap<Object, Object[]> rowMap = null;
	public boolean useIndex;

	// attempts to defer parsing of a file
	private boolean initted;
	/**
	 * Column whose values key the row map built by ensureRowMap and filled by ensureRow; defaults
	 * to 0.
	 */
	private int indexCol;
	/**
	 * Tab-separated text not yet parsed; init loads it into rows and then sets it to null so it is
	 * not loaded twice.
	 */
	public transient String rawData;

	public EyeTable() {
		setType("Table");
	}

	public EyeTable(String name) {
		this();
		setName(name);
	}

	public final void addColumn(int index, String name, EyeType type) {
		addColumnName(index, name);
		addColumnType(index, type);
	}

	/**
	 * Types are brought level with the names before the new column is added, so the new type lands
	 * at the same index as the new name.
	 */
	public final void addColumn(String name, EyeType type) {
		if (type != null) {
			ensureColumnTypes();
		}
		assert type!=null;
		addColumn(getColumnNames().size(), name, type);
	}

	public void addColumnColor(String colLabel, String color) {
		addColumnMetaData(COLUMN_COLORS, colLabel, color, "#000000");
	}

	public void addColumnDescription(String colLabel, String value) {
		addColumnMetaData(COLUMN_DESCRIPTIONS, colLabel, value, "");
	}

	public final void addColumnName(int i, String name) {
		getColumnNames().add(i, name);
	}

	public final void addColumnNames(List<String> newColumnNames) {
		getColumnNames().addAll(newColumnNames);
	}

	/**
	 * Types are re-inferred only when a non-empty type list already exists; a table with no types
	 * keeps them absent until ensureColumnTypes runs.
	 */
	public final void addColumnNames(String... columnNameArray) {
		Collections.addAll(getColumnNames(), columnNameArray);
		if (columnTypes != null && columnTypes.size() > 0) {
			ensureColumnTypes();
		}
	}

	/**
	 * A str in the form of
	 * 
	 * <pre>
	 * 
	 * &lt;col name&gt;: &lt;type&gt;, &lt;col name&gt;: &lt;type&gt; or a col name alone, in which case the type is
	 * inferred from the name: names ending in "date" become a date, "?" a boolean, "count" an integer,
	 * "$" or "rate" a float, percent names a percent, others will be String
	 * </pre>
	 * 
	 */
	public void addColumns(String colAndTypes) {
		// Definitions are split on commas with any surrounding spaces, then on a colon; for
		// example "Start Date, Total: Integer" gives a column "Start Date" whose type is inferred
		// as Date, and a column "Total" parsed with EyeType.valueOf.
		for (String colDef : colAndTypes.split(" *, *")) {
			String[] nameAndType = colDef.split(" *: *");
			String name = nameAndType[0].trim();
			EyeType type;
			if (nameAndType.length > 1) {
				type = EyeType.valueOf(nameAndType[1].trim());
			} else {
				type = inferTypeFor(name);

			}
			addColumn(name, type);
		}
	}

	public void addColumnType(int index, EyeType type) {
		// A missing type list can only be started at index 0; inserting at any other index would
		// leave earlier columns without types, so it throws.
		if (columnTypes == null) {
			if (index != 0) {
				throw new IllegalStateException(
						"cannot add type to index " + index);
			}
			columnTypes = new ArrayList<EyeType>();
		}
		columnTypes.add(index, type);
		assert getColumnTypes().size() <= getColumnNames().size();
	}

	public final void addColumnTypes(EyeType... columnTypesArray) {
		if (getColumnTypes() == null) {
			setColumnTypes(columnTypesArray);
		} else {
			Collections.addAll(getColumnTypes(), columnTypesArray);
		}
		assert getColumnTypes().size() <= getColumnNames().size() : getColumnNames()
				+ " should be at least as big as the number of types";
	}

	public final void addColumnTypes(List<EyeType> types) {
		columnTypes.addAll(types);
	}

	/**
	 * Treat the table like it has the column names and the values as in the map
	 * 
	 * @param row
	 */
	public void addRow(HashMap<String, Object> row) {
		// Columns not named in the map stay null, and a key that names no column throws before any
		// row is added.
		Object[] newRow = new Object[getColumnCount()];
		for (Map.Entry<String, Object> entry : row.entrySet()) {
			int index = getColumnIndex(entry.getKey());
			if (index == -1) {
				throw new IllegalStateException(entry.getKey()
						+ " does not exist in " + getColumnNames());
			}
			newRow[index] = entry.getValue();
		}
		addRow(newRow);
	}

	public void addRow(List valueRow) {
		addRow(valueRow.toArray());
	}

	public void addRow(Object... values) {
		// load any deferred raw data before adding
		init();

		checkValues(values);
		rows.add(values);
		// Dropping the cached id map makes the next lookup rebuild it with the new row.
		rowMap = null;
	}

	public <T> void addRowWithNulls(List<T> values) {
		addRowWithNulls(values.toArray());
	}

	public void addRowWithNulls(Object... values) {
		// load any deferred raw data before adding
		init();

		assert getColumnNames() != null;
		// Short arrays are padded with nulls up to the column count, while longer arrays are kept
		// as they are.
		if (values.length < getColumnNames().size()) {
			values = ArrayUtil.resize(values, getColumnNames().size());
		}
		assert typeCheck(values);
		rows.add(values);
		rowMap = null;
	}

	public void addShortRow(Object... elements) {
		// The copy pads with nulls or cuts down to exactly the column count, so addRow's length
		// check passes.
		elements = Arrays.copyOf(elements, columnNames.size());
		addRow(elements);
	}

	public void adjustRowSizes() {
		// Only shorter rows are widened, with nulls, and rows are never cut; this is for use after
		// columns have been added without touching the rows.
		int columnCount = getColumnCount();
		for (int i = 0; i < getRowCount(); i++) {
			if (rows.get(i).length < columnCount) {
				rows.set(i, Arrays.copyOf(rows.get(i), columnCount));
			}
		}

	}

	public List<Object[]> allRows() {
		return getRows();
	}

	public int appendColumn(String name, EyeType type, Object defaultValue) {
		// The new column's index is the old column count, and each row gets defaultValue appended
		// as a new array, because arrays cannot grow in place.
		int myIndex = columnNames.size();
		columnNames.add(name);
		columnTypes.add(type);
		for (int i = 0; i < this.getRowCount(); i++) {
			Object[] row = rows.get(i);
			rows.set(i, ArrayUtils.add(row, defaultValue));
		}
		return myIndex;
	}

	public void appendToRow(int row, Object value) {
		// The row array is replaced by a longer copy, so a reference taken earlier through getRow
		// or the id map still points to the old array.
		Object[] rowArray = rows.get(row);
		rowArray = ArrayUtil.append(rowArray, value);
		rows.set(row, rowArray);
	}

	/**
	 * Checks that as many values as there are columns are passed in and that
	 * they have the column types
	 */
	public void checkValues(Object... values) {
		assert getColumnNames() != null;
		// Both the names and the types must match the value count exactly; with assertions
		// disabled, no check happens here.
		assert values.length == getColumnNames().size() : "Wrong number of columns\n"
				+ StringUtil.columns(40, getColumnNames())
				+ "\n"
				+ StringUtil.columns(40, values)
				+ "\n should match, expected "
				+ getColumnNames().size() + " got " + values.length;
		assert values.length == getColumnTypes().size();
		assert typeCheck(values);
	}

	public void clearRawData() {
		rawData = null;

	}

	public Object[] cloneRow(int i) {
		Object[] row = getRow(i);
		return row.clone();
	}

	public boolean containsColumn(String columnName) {
		return columnNames.contains(columnName);
	}

	/**
	 * Copies the table with its own row arrays, leaving the id map of this
	 * table untouched
	 */
	public EyeTable copy() {
		try {
			// The clone shares the inherited fields; then rows, names and types get their own
			// lists, and each row array is copied so cell writes do not reach the source, although
			// the cell objects are shared.
			EyeTable t = (EyeTable) this.clone();
			t.rows = new ArrayList<Object[]>();
			// The clone's id map is cleared so it is rebuilt from the copied arrays instead of
			// pointing at this table's rows.
			t.rowMap = null;
			t.columnNames = (ArrayList<String>) columnNames.clone();
			if (columnTypes != null) {
				t.columnTypes = (ArrayList<EyeType>) columnTypes.clone();
			}
			for (Object[] row : rows) {
				t.rows.add(row.clone());
			}
			return t;
		} catch (CloneNotSupportedException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public final void createRow() {
		Object[] objs = new Object[columnNames.size()];
		addRow(objs);
	}

	/**
	 * Maps the value in the given column to the first row holding it
	 * 
	 * @param index
	 * @return
	 */
	public HashMap<Object, Object[]> createRowMap(int index) {
		init();
		HashMap<Object, Object[]> map = new HashMap<Object, Object[]>();
		for (Object[] row : rows) {
			// Only the first row with a given key is stored, so for duplicate keys later rows
			// cannot be reached by id; a null key is handled like any other.
			if (map.get(row[index]) == null) {
				map.put(row[index], row);
			}
		}
		return map;

	}

	public ArrayList<EyeType> ensureColumnTypes() {
		// Missing types, or fewer types than names, are filled in from the column names; types
		// already present are kept.
		if (columnTypes == null) {
			inferColumnTypes();
		} else if (columnTypes.size() < getColumnNames().size()) {
			inferColumnTypes();
		}
		assert columnTypes.size() == getColumnNames().size() : columnTypes
				.size()
				+ " should equal "
				+ getColumnNames().size();
		return getColumnTypes();
	}

	public String ensureRawData() {
		String rawData = this.rawData;
		// A cached text is returned as is; otherwise the table is exported to TSV, and the result
		// is not stored in rawData.
		if (rawData == null) {
			TsvExportVisitor exporter = new TsvExportVisitor();
			rawData = exporter.runToString(this);
		}
		return rawData;
	}

	/**
	 * Get or create the row with the given id
	 * 
	 * @param key
	 * @return
	 */
	public Object[] ensureRow(Object key) {
		// getRowById builds the id map if needed, so rowMap is not null when a new row is put into
		// it.
		Object[] row = getRowById(key);
		if (row == null) {
			// A new row has null in every cell except the index column, which holds the key, and
			// it is added to both the map and the row list.
			row = new Object[getColumnNames().size()];
			rowMap.put(key, row);
			rows.add(row);
			row[indexCol] = key;
		}
		return row;
	}

	public HashMap<Object, Object[]> ensureRowMap() {
		if (rowMap == null) {
			rowMap = createRowMap(indexCol);
		}
		return rowMap;
	}

	public int findColumn(Object column) {
		// Numbers are taken as indexes directly, without a range check.
		if (column instanceof Number) {
			return ((Number)column).intValue();
		}
		String columnName = (String) column;
		int index = columnNames.indexOf(columnName);
		if (index == -1) {
			// A match that differs only in case is used as the index when assertions are disabled,
			// but fails the assertion below when they are enabled.
			index = StringUtil.ignoreCaseIndexOf(columnNames, columnName);
			if (index == -1) {
				throw new ColumnNotFoundException(columnName);
			} else {
				assert false : columnName + " is the wrong case";
			}
		}
		return index;
	}

	/**
	 * This expects the dates to be in descending order
	 * 
	 * @param target
	 * @param column
	 * @return
	 */
	public int findDateDecendingOrder(Date target, int column) {
		// Returns the first row whose date is on or before the target; for rows dated the 5th, 3rd
		// and 1st and a target of the 4th, the answer is row 1, and -1 means every date is after
		// the target.
		int row = 0;
		for (; row < rows.size(); row++) {
			Object cand = getValueAt(row, column);
			boolean beforeOrEqual = DateUtil.beforeOrEquals(cand, target);
			if (beforeOrEqual) {
				return row;
			}
		}
		return -1;
	}

	/**
	 * Formats the value with the type of the given column
	 * 
	 * @param value
	 * @param colX
	 * @return
	 */
	public String formatValue(Object value, int colX) {
		EyeType type = getColumnTypes().get(colX);
		return type.format(value);
	}

	@SuppressWarnings("unchecked")
	public final <X> X get(int row, int col) {
		return (X) getValueAt(row, col);
	}

	/**
	 * This should convert any way the value has been encoded into a boolean
	 * 
	 * @param row
	 * @param col
	 * @return
	 */
	public Boolean getBoolean(int row, int col) {
		// A negative row counts from the end, so -1 means the last row.
		if (row < 0) {
			row = getRowCount() + row;
		}
		Object value = getValueAt(row, col);
		return BooleanUtil.toBooleanObject(value);
	}

	public final int getColumnCount() {
		return getColumnNames().size();
	}

	public <C> Iterable<C> getColumnData(final int col, Class<C> clazz) {
		init();
		return new AbstractIterable<C>() {
			int rowNext = 0;

			@Override
			protected C computeNext() {
				// The row count is read on each step, so rows added during iteration are still
				// visited.
				if (rowNext >= getRowCount()) {
					endOfData();
					return null;
				}
				C value = (C) getValueAt(rowNext++, col);
				// Null cells are skipped by calling again, so the iterable returns only non-null
				// values.
				if (value == null) {
					return computeNext();
				}
				return value;
			}

		};

	}

	public <T> T getColumnData(int colIdx, String key) {
		// Reads the per-column list stored under key, and gives null when the list is missing or
		// too short for colIdx.
		List values = (List) get(key);
		if (values != null && values.size() > colIdx) {
			return (T) values.get(colIdx);
		} else {
			return null;
		}
	}

	public final String getColumnDescription(int col) {
		List<String> columns = (List) get(COLUMN_DESCRIPTIONS);
		if (columns != null && columns.size() > col) {
			return columns.get(col);
		} else {
			return null;
		}
	}

	public final String getColumnDescription(String colName) {
		return getColumnDescription(findColumn(colName));
	}

	public int getColumnIndex(String key) {
		return getColumnNames().indexOf(key);
	}

	public String getColumnName(int column) {
		return getColumnNames().get(column);
	}

	public final ArrayList<String> getColumnNames() {
		return columnNames;
	}

	public final ArrayList<EyeType> getColumnTypes() {
		return columnTypes;
	}

	/**
	 * This should convert any way the date has been encoded into a date
	 * 
	 * @param row
	 * @param col
	 * @return
	 */
	public Date getDate(int row, int col) {
		if (row < 0) {
			row = getRowCount() + row;
		}
		Object value = getValueAt(row, col);
		return DateUtil.toDate(value);
	}

	public Date getDate(int row, String col) {
		return getDate(row, findColumn(col));
	}

	public double getDouble(int rowIdx, int colIdx) {
		Object value = get(rowIdx, colIdx);
		// A null cell gives NaN, while getInt gives 0 for the same case.
		if (value == null) {
			return Double.NaN;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		} else if (value instanceof String) {
			return NumberUtil.parseDouble((String) value);
		} else if (value instanceof Boolean) {
			// Boolean.TRUE counts as 1 and any other Boolean as 0; strings go through
			// NumberUtil.parseDouble, and any other type throws.
			return value == Boolean.TRUE ? 1 : 0;
		} else {
			throw new IllegalStateException("Cannot cast " + value
					+ " to a double");
		}
	}

	public Set getIds() {
		// The keys come from the live id map, which is built on first use from indexCol.
		return ensureRowMap().keySet();
	}

	public int getIndexCol() {
		return indexCol;
	}

	public int getInt(int rowIdx, int colIdx) {
		Object value = get(rowIdx, colIdx);
		if (value == null) {
			return 0;
		}
		return NumberUtil.toInteger(value);
	}

	/**
	 * Returns the label for the given column
	 * 
	 * @param colIdx
	 * @return
	 */
	public String getLabel(int colIdx) {
		// Labels are stored as the COLUMN_LABELS list; if there is no list, or it is shorter than
		// colIdx, the result is null.
		return getColumnData(colIdx, COLUMN_LABELS);
	}

	public final String getLabel(String colName) {
		return getLabel(findColumn(colName));
	}

	public final Long getLongAt(int row, int col) {
		// A cell that is not a Number fails this cast with a ClassCastException.
		Number obj = (Number) this.getValueAt(row, col);
		if (obj == null) {
			return null;
		}
		if (obj instanceof Long) {
			return (Long) obj;
		}
		return obj.longValue();
	}

	public final Long getLongAt(int row, String col) {
		return getLongAt(row, findColumn(col));
	}

	public String getName(int colIdx) {
		// list had better be there or we will crash
		return getColumnNames().get(colIdx);
	}

	/**
	 * Returns the row at the given index, or null if there is none. Do not add
	 * to or delete from the returned array.
	 */
	public Object[] getRow(int row) {
		// Indexes out of range give null, unlike getValueAt, which throws and accepts negative
		// indexes.
		if (row >= 0 && row < rows.size()) {
			return rows.get(row);
		}
		return null;
	}

	public EyeMap<Object> getRowAsMap(int index) {
		init();
		Object[] row = getRow(index);
		return getRowAsMap(row);
	}

	public EyeMap<Object> getRowAsMapById(Object id) {
		init();
		Object[] row = getRowById(id);
		return getRowAsMap(row);
	}

	public Object[] getRowById(Object key) {
		return ensureRowMap().get(key);
	}

	public final int getRowCount() {
		init();
		return rows.size();
	}

	public int getRowIndex(Object[] row) {
		return rows.indexOf(row);
	}

	public final ArrayList<Object[]> getRows() {
		init();
		return rows;
	}

	public EyeType getType(int col) {
		// With no type list, every column is treated as a String.
		if (columnTypes == null) {
			return EyeType.String;
		}
		return columnTypes.get(col);
	}

	public Object getValueAt(int row, int col) {
		// Negative rows count from the end; for a table of 5 rows, -2 becomes row 3.
		if (row < 0) {
			row = getRowCount() + row;
		}
		Object[] rowArray = rows.get(row);
		try {
			return rowArray[col];
		} catch (ArrayIndexOutOfBoundsException e) {
			// The rethrown exception includes the row's contents, to show which short row was hit.
			throw new ArrayIndexOutOfBoundsException(Arrays.toString(rowArray)
					+ " does not have " + col);
		}
	}

	public final <T> T getValueAt(int row, String col) {
		int columnIndex = findColumn(col);
		return (T) getValueAt(row, columnIndex);
	}

	public <T> T getValueById(Object key, String column) {
		int col = findColumn(column);
		Object[] row = getRowById(key);
		assert row != null;
		return (T) row[col];
	}

	public final boolean getZoom(int col) {
		List<Boolean> columns = (List) get(COLUMN_ZOOMS);
		// If there is no zoom list, every column is unzoomed.
		if (columns == null) {
			return false;
		} else {
			return columns.get(col);
		}
	}

	public void inferColumnTypes() {
		if (columnTypes == null) {
			// Without a type list, one type is inferred per column name; otherwise only the
			// columns past the end of the list get inferred types.
			ArrayList accum = new ArrayList();
			for (int i = 0; i < getColumnNames().size(); i++) {
				accum.add(inferTypeFor(i));
			}
			setColumnTypes(accum);
		} else {
			for (int i = columnTypes.size(); i < getColumnNames().size(); i++) {
				columnTypes.add(inferTypeFor(i));
			}
		}
		assert columnTypes.size() == columnNames.size();

	}

	public void init() {
		if (!initted) {
			// Types must already be set before raw data is parsed, since the loader reads the
			// column types.
			if (rawData != null) {
				assert getColumnTypes() != null : "column types are required for "
						+ this;
				TsvLoader.load(this, rawData);
				rawData = null;
			}
			ensureColumnTypes();
			assert getColumnTypes().size() == getColumnNames().size() : getColumnNames()
					+ " should match \n" + getColumnTypes();
		}
	}

	public void insertRow(int atIndex, Object... values) {
		checkValues(values);
		rows.add(atIndex, values);
		rowMap=null;
	}

	public void mergeInto(EyeTable other) {
		init();
		assert contents != null;
		assert getColumnNames() != null;
		// The other table gets this table's own row list and id map, not copies, so row changes
		// made through either table show up in both; names, types and the data map are shallow
		// copies.
		other.rows = rows;
		other.setColumnNames((ArrayList<String>) columnNames.clone());
		other.columnTypes = (ArrayList<EyeType>) columnTypes.clone();
		other.contents = (LinkedHashMap) contents.clone();
		other.rowMap = rowMap;
	}

	public double parseDouble(int row, int column) {
		Object value = getValueAt(row, column);
		// Non-number cells are cast to String and parsed, so any other cell type throws a
		// ClassCastException.
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		} else {
			String textValue = (String) getValueAt(row, column);
			return NumberUtil.parseDouble(textValue);
		}
	}

	public int query(TableQuery query) {
		int row = 0;
		for (; row < this.getRowCount(); row++) {
			// Rows are tested in order; null skips the row, true returns its index, and false ends
			// the search with -1.
			Boolean answer = query.matches(row);
			if (answer == null) {
				continue;
			} else if (answer) {
				return row;
			} else {
				return -1;
			}
		}
		return -1;
	}

	public void removeColumn(int col) {
		columnNames.remove(col);
		// The type is removed only when the type list reaches this column, since the names can run
		// ahead of the types.
		if (columnTypes.size() > col) {
			columnTypes.remove(col);
		}
		// Each metadata list loses the same position, so its entries stay lined up with the
		// remaining columns.
		removeColumnField(COLUMN_COLORS, col);
		removeColumnField(COLUMN_DESCRIPTIONS, col);
		removeColumnField(COLUMN_ZOOMS, col);
		removeColumnField(COLUMN_LABELS, col);
		for (int i = 0; i < getRowCount(); i++) {
			Object[] row = rows.get(i);
			rows.set(i, ArrayUtils.remove(row, col));
		}
		// The cached text and the id map no longer match the new layout, so both are dropped.
		rawData = null;
		rowMap = null;
	}

	public void removeColumn(String columnName) {
		removeColumn(findColumn(columnName));
	}

	public Object[] removeRow(int i) {
		Object[] row = rows.remove(i);
		rowMap=null;
		return row;
	}

	public void removeRowById(Object rowId, boolean applyFilterIfNeeded) {
		// The id map is built if needed, and the row is removed from it before the row list, which
		// is searched for the same array.
		Object[] row = ensureRowMap().remove(rowId);
		if (row == null) {
			throw new IllegalStateException("Cannot find " + rowId
					+ " our row map has " + rowMap.size()
					+ " entries. First id is "
					+ rowMap.keySet().iterator().next());
		}
		rows.remove(row);
	}

	public Object[] requireRow(Object key) {
		Object[] row = getRowById(key);
		if (row == null) {
			throw new IllegalStateException(key + " must be bown to a row");
		}
		return row;
	}

	/**
	 * Returns the rows the filter includes
	 * 
	 * @param filter
	 * @return
	 */
	public List<Object[]> searchForRows(Filter<Object[]> filter) {
		ArrayList<Object[]> accum = new ArrayList<Object[]>();
		// Rows are read directly, without calling init, so raw data that has not yet been loaded
		// is not searched.
		for (Object[] row : rows) {
			if (filter.include(row)) {
				accum.add(row);
			}
		}
		return accum;
	}

	public void setColumnColor(int i, String color) {
		List columns = (List) get(COLUMN_COLORS);
		// The color list must already exist and be long enough; addColumnColor is the method that
		// creates and pads it.
		columns.set(i, color);
	}

	public void setColumnColors(ArrayList<String> colors) {
		assert colors.size() == getColumnNames().size();
		set(COLUMN_COLORS, colors);
	}

	public void setColumnNames(ArrayList<String> columnNames) {
		this.columnNames = columnNames;
	}

	/**
	 * Entries may be type names or EyeType values; each type is matched with the column name at
	 * the same position, so there must be at least as many names as types.
	 */
	public void setColumnTypes(ArrayList rawTypes) {
		columnTypes = new ArrayList<EyeType>();
		for (Object raw : rawTypes) {
			EyeType type;
			if (raw instanceof String) {
				type = EyeType.valueOf((String) raw);
			} else if (raw instanceof EyeType) {
				type = (EyeType) raw;
			} else {
				throw ExceptionUtil.throwUnsupported(raw);
			}
			// float columns with percent names become percent columns
			if (type == EyeType.Float) {
				String colName = getColumnName(columnTypes.size());
				if (NameInfo.isPercent(colName)) {
					type = EyeType.Percent;
				}
			}
			columnTypes.add(type);
		}
		assert columnTypes.size() <= columnNames.size();

	}

	public void setColumnTypes(EyeType... newColumnTypes) {
		columnTypes = new ArrayList<EyeType>();
		Collections.addAll(columnTypes, newColumnTypes);
	}

	public void setColumnTypes(String... rawTypes) {
		columnTypes = new ArrayList<EyeType>();
		for (String raw : rawTypes) {
			EyeType type = EyeType.valueOf(raw);
			columnTypes.add(type);
		}
	}

	public void setIndexCol(int indexCol) {
		this.indexCol = indexCol;
	}

	/**
	 * Sets the label for the given column column labels will be genereated if
	 * not provided in the EyeTable
	 * 
	 * @param colIdx
	 * @param label
	 */
	public void setLabel(int colIdx, String label) {
		List labels = ensureList(COLUMN_LABELS);
		// Padding covers columns added after the label list was created, so that set does not go
		// out of bounds.
		while (labels.size() < getColumnNames().size()) {
			labels.add(null);
		}
		labels.set(colIdx, label);
	}

	public void setRowMap(HashMap rowMap) {
		this.rowMap = rowMap;
		// Giving an external map also turns on useIndex.
		this.useIndex = true;
	}

	public void setRows(ArrayList<Object[]> rows) {
		this.rows = rows;

	}

	public final void setValueAt(Object value, int row, String colName) {
		int col = findColumn(colName);
		setValueAt(value, row, col);
	}

	public void setValueAt(Object value, int row, int col) {
		assert typeCheck(value, col);
		// Unlike getValueAt, this uses the row list size directly and does not call init.
		if (row < 0) {
			row = rows.size() + row;
		}
		Object[] rowArray = rows.get(row);
		try {
			rowArray[col] = value;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new ArrayIndexOutOfBoundsException(Arrays.toString(rows
					.get(row))
					+ " does not have index "
					+ col
					+ " it only as "
					+ rowArray.length + " rows");
		}
	}

	@Override
	public int size() {
		return getRowCount();
	}

	public void sortBy(final Comparator<Object[]> compare) {
		rows.sort(compare);
	}

	public void sortBy(final int col) {
		sortBy(col, false);
	}

	public void sortBy(final int col, boolean reverse) {
		// Sorting moves whole arrays, so the id map still points to the right rows; reverse swaps
		// the arguments given to ObjectUtil.compare.
		Collections.sort(rows, (o1, o2) -> {
			Object a = o1[col];
			Object b = o2[col];
			if (reverse) {
				return ObjectUtil.compare(b, a);
			} else {
				return ObjectUtil.compare(a, b);
			}
		});
	}

	public String toHandle(int colIndex) {
		// An explicit label wins; otherwise the column name is formatted by EyeTableModel.
		String colLabel = getLabel(colIndex);
		if (colLabel != null) {
			return colLabel;
		}
		return EyeTableModel.formatColumnLabelAsText(getName(colIndex));
	}

	@Override
	public void toPrettyString(String prefix, StringBuilder b) {
		init();
		super.toPrettyString(prefix, b);
		b.append(prefix);
		b.append(StringUtil.columns(PRETTY_PRINT_COL_SIZE, getColumnNames()));
		int rowsToPrint = 0;
		int numRows = getRowCount();
		if (numRows != 0) {
			for (int row = 0; row < numRows; row++) {
				b.append(prefix);
				// With NUM_ROWS_TO_SHOW at 10, eleven rows are printed before the remaining count
				// line ends the output.
				if (rowsToPrint++ > NUM_ROWS_TO_SHOW) {
					int numRowsLeft = numRows - rowsToPrint;
					b.append(numRowsLeft + " left ...");
					return;
				}
				toPrettyStringRow(b, row);
			}
		} else {
			b.append(prefix).append("No Rows");
		}
	}

	public String toPrettyStringRow(int row, boolean emitColumns) {
		// Rows past the end give a message instead of an exception.
		if (row >= getRowCount()) {
			return "Row " + row + " does not exist";
		}
		StringBuilder b = new StringBuilder();
		if (emitColumns) {
			b.append("\n"
					+ StringUtil
							.columns(PRETTY_PRINT_COL_SIZE, getColumnNames())
					+ "\n");
		}
		toPrettyStringRow(b, row);
		return b.toString();
	}

	public void toPrettyStringRow(StringBuilder b, int row) {
		int numCols = getColumnNames().size();
		for (int col = 0; col < numCols; col++) {
			Object obj = getValueAt(row, col);
			if (obj == null) {
				b.append("null");
			}
			// guard for cases of trying to print a toasted table
			if (getColumnTypes() != null) {
				// A formatting failure is logged and printed as "error:" plus its message, so one
				// bad cell does not stop the rest of the output.
				try {
					obj = getColumnTypes().get(col).format(obj);
				} catch (Throwable e) {
					Log.severe(e);
					obj = "error:" + e.getMessage();
				}
			} else {
				obj = ObjectUtil.format(obj);
			}
			// The last column is not padded, so rows have no trailing spaces.
			if (col == numCols - 1) {
				b.append(obj);
			} else {
				String value = StringUtil.column(PRETTY_PRINT_COL_SIZE, obj);
				b.append(value);
			}
		}
	}

	@Override
	public String toYaml() {
		// The table is wrapped in a record before the YAML dump.
		EyeRecord r = new EyeRecord();
		r.add(this);
		return ConnectionService.dumpYaml(r);
	}

	public boolean typeCheck(Object... values) {
		try {
			// A mismatch throws IllegalStateException; an AssertionError raised inside the type
			// checks is turned into an assertion failure that includes the row. Otherwise the
			// method returns true, so it can be used inside assert.
			for (int i = 0; i < getColumnCount(); i++) {
				if (!typeCheck(values[i], i)) {
					throw new IllegalStateException(ArrayUtil.toString(values)
							+ "\n column " + i + "("
							+ getColumnNames().get(i) + ") " + values[i]
							+ " should be of type " + getColumnTypes().get(i)
							+ " NOT "
							+ values[i].getClass().getSimpleName());
				}
			}
		} catch (AssertionError e) {
			assert false : ArrayUtil.toString(values) + " :" + e.getMessage();
		}
		return true;
	}

	public boolean typeCheck(Object value, int col) {
		EyeType type = getType(col);
		return type.typeCheck(value);
	}

	/**
	 * Logs the message under the "table" category
	 * 
	 * @param message
	 */
	protected void config(Callable<String> message) {
		Log.config(message, "table");
	}

	private void addColumnMetaData(String name, int index, Object value, Object defaultValue) {
		List columns = (List) get(name);
		if (columns == null) {
			columns = new ArrayList();
			set(name, columns);
		}
		// The list is padded with the default up to index; for an empty colors list and column 2,
		// this gives "#000000", "#000000" and then the new color.
		for (int i = columns.size(); i <= index; i++) {
			columns.add(defaultValue);
		}
		columns.set(index, value);
	}

	private void addColumnMetaData(String name, String colName, Object value, Object defaultValue) {
		int columnIndex = findColumn(colName);
		addColumnMetaData(name, columnIndex, value, defaultValue);
	}

	private List ensureList(String key) {
		List values = (List) get(key);
		if (values == null) {
			values = new ArrayList();
			// A new list starts with one null per current column.
			for (int i = 0; i < columnNames.size(); i++) {
				values.add(null);
			}
			set(key, values);
		}
		return values;
	}

	private EyeMap<Object> getRowAsMap(Object[] row) {
		if (row == null) {
			return null;
		}
		EyeMap<Object> rowAsMap = new EyeMap<Object>();
		// Keys follow column order; the row must have at least as many cells as there are columns.
		for (int i = 0; i < columnNames.size(); i++) {
			rowAsMap.put(columnNames.get(i), row[i]);
		}
		return rowAsMap;
	}

	private EyeType inferTypeFor(int i) {
		String name = getColumnNames().get(i);
		return inferTypeFor(name);
	}

	private EyeType inferTypeFor(String name) {
		name = name.toLowerCase();
		// Checks are made in order on the lowercased name, so "start date" is a Date, "open?" a
		// Boolean, "ratecount" an Integer and "price$" a Float, while a lone "$" is not a Float.
		if (name.endsWith("date")) {
			return EyeType.Date;
		} else if (name.endsWith("?")) {
			return EyeType.Boolean;
		} else if (name.endsWith("count")) {
			return EyeType.Integer;
		} else if (name.endsWith("$") && name.length() > 1 || name.endsWith("rate")) {
			return EyeType.Float;
		} else if (NameInfo.isPercent(name)) {
			return EyeType.Percent;
		} else {
			return EyeType.String;
		}
	}

	private void removeColumnField(String key, int index) {
		List columns = (List) get(key);
		// Lists that are missing or shorter than the index are left as they are.
		if (columns != null && columns.size() > index) {
			columns.remove(index);
		}
	}

	public static interface TableQuery {
		/**
		 * true means the row represented by the index is the answer
		 * 
		 * false means the search stops without an answer
		 * 
		 * and null means the row is skipped and the search goes on
		 * 
		 * @param index
		 * @return
		 */
		public Boolean matches(int index);
	}

	/**
	 * The class is inner rather than static so its message can list this table's current column
	 * names.
	 */
	public class ColumnNotFoundException extends RuntimeException {
		public String column;

		public ColumnNotFoundException(String column) {
			super("Cannot find column " + column + " current columns are "
					+ EyeTable.this.getColumnNames() + " ");
			this.column = column;
		}

	}

}
