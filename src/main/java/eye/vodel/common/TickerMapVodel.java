package eye.vodel.common;

import com.jidesoft.chart.util.Pair;

import eye.client.service.stock.TickerTableModel;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.EyeMap;

/**
 * The securities of a page drawn as a tree map (and its charts): one tile per security, grouped by the sort
 * choice, sized by the size column and coloured by the return between bad and great. The value is the selected
 * security's row.
 */
public class TickerMapVodel extends EyeTableVodel {

	/** the columns grouped by when no custom sort is chosen */
	public static final String[] DEFAULT_SORT = { "Sector", "Industry" };

	/** the column the tiles are coloured by */
	public String returnCol = "score";

	/** the column the tiles are labelled with */
	public String nameCol = "Ticker";

	/** returns at or below this are drawn fully red, at or above great fully green */
	public final DoubleVodel badReturn;
	public final DoubleVodel greatReturn;

	/** the column chosen to group by (null or "Sector" for the default grouping) */
	public final StringVodel sortBy;

	/** the bounds of the groups of a custom sort, if given */
	public final DoubleListVodel sortByList;

	/** the number of groups of a custom sort */
	public final IntVodel sortByMax;

	/** the column the tiles are sized by */
	public final StringVodel sizeCol;

	/** the chart settings: scatter axes, colour and regression, bar chart axis, pie weighting */
	public final StringVodel scatterChartX;
	public final StringVodel scatterChartY;
	public final StringVodel scatterChartColor;
	public final StringVodel scatterRegression;
	public final StringVodel barChartYAxis;
	public final StringVodel weightType;

	/** the columns currently grouped by */
	private String[] sortByColumns = DEFAULT_SORT;

	/**
	 * @param badName the name of the bad return field
	 * @param greatName the name of the great return field
	 */
	public TickerMapVodel(String name, String badName, String greatName) {
		super(name);
		// the value is the selected security: clicking a tile changes neither the record nor its results
		setIgnoreForDirty(true);
		setIgnoreForOutOfDate(true);
		badReturn = add(new DoubleVodel(badName, "Bad Return", -10));
		greatReturn = add(new DoubleVodel(greatName, "Great Return", 10));
		sortBy = add(new StringVodel());
		sortBy.setLabel("Sort by");
		sortByList = add(new DoubleListVodel());
		sortByList.setLabel("Group bounds");
		sortByMax = add(new IntVodel());
		sortByMax.setLabel("Groups");
		sortByMax.setValue(5, false);
		sizeCol = add(new StringVodel());
		sizeCol.setLabel("Size by");
		scatterChartX = add(new StringVodel());
		scatterChartX.setLabel("x-axis");
		scatterChartY = add(new StringVodel());
		scatterChartY.setLabel("y-axis");
		scatterChartColor = add(new StringVodel());
		scatterChartColor.setLabel("color");
		scatterRegression = add(new StringVodel());
		scatterRegression.setLabel("regression");
		barChartYAxis = add(new StringVodel());
		barChartYAxis.setLabel("y-axis");
		weightType = add(new StringVodel());
		weightType.setLabel("weight by");
		configureNames();
	}

	/** names the settings after the map, so they are saved with the page */
	public void configureNames() {
		String name = getName();
		sortBy.setName(name + "-sortBy");
		sortByList.setName(name + "-sortByList");
		sortByMax.setName(name + "-sortByMax");
		sizeCol.setName(name + "-sizeCol");
		scatterChartX.setName(name + "-scatterChartX");
		scatterChartY.setName(name + "-scatterChartY");
		scatterChartColor.setName(name + "-scatterChartColor");
		scatterRegression.setName(name + "-scatterRegression");
		barChartYAxis.setName(name + "-barChartYAxis");
		weightType.setName(name + "-weightType");
	}

	/** the lowest and highest value of the column */
	public Pair<Double, Double> getRange(String column) {
		return source.getRange(column);
	}

	/** the ticker id of the selected security, null if none is selected */
	public String getSelectedTickerId() {
		EyeMap<Object> row = getValue();
		return row == null ? null : (String) row.get("TickerId");
	}

	/** the columns currently grouped by */
	public String[] getSortByColumns() {
		return sortByColumns;
	}

	/** the indexes of the columns grouped by that the table has, null without a table */
	public int[] getSortByIndexes() {
		if (source == null || source.getTable() == null) {
			return null;
		}
		int count = 0;
		int[] indexes = new int[sortByColumns.length];
		for (String column : sortByColumns) {
			int index = source.findColumn(column);
			if (index >= 0) {
				indexes[count++] = index;
			}
		}
		if (count == 0) {
			return null;
		}
		int[] found = new int[count];
		System.arraycopy(indexes, 0, found, 0, count);
		return found;
	}

	@Override
	public TickerTableModel getSource() {
		return (TickerTableModel) source;
	}

	/** the table of the securities (with their metadata), null without data */
	public EyeTable getTickerTable() {
		return source == null ? null : getSource().getTickerTable();
	}

	@SuppressWarnings("unchecked")
	@Override
	public EyeMap<Object> getValue() {
		return super.getValue();
	}

	/** whether this is the page's main map (not, e.g., the map of a backtest) */
	public boolean isPrimary() {
		return true;
	}

	/** shows the given table; the selected security stays selected (its row read anew) while the table holds it */
	@Override
	public void setTable(EyeTable table) {
		String selected = getSelectedTickerId();
		super.setTable(table);
		for (int row = 0; selected != null && row < getRowCount(); row++) {
			if (selected.equals(source.getValueAt(row, "TickerId"))) {
				setRawValue(getRow(row));
				return;
			}
		}
	}

	/** groups by the given column */
	public void setSortBy(String column) {
		sortByColumns = new String[] { column };
	}

	/** sets a value in the row of the given id */
	public void updateById(Object rowId, String column, Object value) {
		source.updateById(rowId, column, value);
	}

	/** sorts (and groups) the rows anew after the data or the sort choice changed */
	public void updateData() {
		if (source != null) {
			getSource().updateSort();
		}
	}

	/** groups by sector and industry */
	public void useDefaultSort() {
		sortByColumns = DEFAULT_SORT;
	}

	/** the model is a {@link TickerTableModel} */
	@Override
	protected EyeTableModel createModel(EyeTable data) {
		return new TickerTableModel(data, this, null);
	}
}
