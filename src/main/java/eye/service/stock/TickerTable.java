/*
 * Builds a per-ticker table by merging a query whose first column is a ticker id with the ticker
 * metadata held by TickerService, then appending generated sort, row-id and optional position
 * columns. The constructor widens every row in place, records it in a row-id map and in a ticker
 * multimap, and for position queries then fills annualized returns. copy rebuilds the ticker
 * multimap so it points at the copied rows, and getTicker resolves a row's id back through the
 * service.
 */
package eye.service.stock;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.ReadOnlyEyeTable;
import eye.util.logging.Log;

import java.util.Collection;
import java.util.HashMap;

public final class TickerTable extends ReadOnlyEyeTable {

	public Object[] spyRow;
	/**
	 * Keyed by ticker id; Object[] uses identity equality, so two rows with the same ticker are
	 * both kept.
	 */
	private Multimap<String, Object[]> mapByTicker = HashMultimap.create();
	public boolean hasPositions;
	
	public TickerTable(EyeTable query, boolean generatePositions) {

		this.hasPositions = generatePositions; 
		boolean isPos = SimPosUtil.isPosition(query);
		// Metadata source; its column 0 is the ticker id and is skipped when its columns and
		// values are copied.
		EyeTable table = TickerService.get().getTickerTable();

		assert query.getColumnNames().get(0).equals("TickerId") : "Table is not expected format:"
				+ query.toPrettyString();
		if (getRowCount() != 0)
			assert query.getRowCount() == query.getRow(0).length;
		// Rows must be present before the loop below, which widens each of them in place.
		query.mergeInto(this);

		addColumnNames(table.getColumnNames().subList(1,
				table.getColumnNames().size()));
		addColumnTypes(table.getColumnTypes().subList(1,
				table.getColumnTypes().size()));

		// add generated columns onto rows
		addColumn("cat-index", EyeType.String);
		addColumn(TickerService.ROW_ID, EyeType.Integer);

		if (generatePositions) {
			addColumn("weight", EyeType.Float);
			addColumn("position-type", EyeType.String);
			addColumn("Estimated Value", EyeType.String);
		}else if (isPos)
			addColumn("average-yearly-returns", EyeType.Percent);

		// placeholder row used when there is no matching info in the table
		Object[] missingRow = { null, "unknown", null, null, "unknown",
				"unknown", "unknown", "unknown", "unknown", "unknown" };
		assert missingRow.length == table.getColumnCount() : "missing row:"
				+ missingRow.length + " vs " + table.getColumnCount();

		// copy values into new rows
		int rowId = 0;
		int catindex = findColumn("cat-index");
		int rowIndex = findColumn(TickerService.ROW_ID);
		setIndexCol(rowIndex);
		HashMap rowsById = new HashMap();
		setRowMap(rowsById);
		for (Object[] r : rows) {
			String ticker = (String) r[0];
			// Metadata comes from the in-memory table first, then the service, then the
			// placeholder, which logs a warning.
			Object[] tableRow = table.getRowById(ticker);
			if (tableRow == null) {
				tableRow = TickerService.get().getTickerRow(ticker);
				if (tableRow == null) {
					Log.warning("Missing metadata for " + ticker);
					tableRow = missingRow;
				}
			}
			// Widening, with the metadata id dropped, adds cat-index and row id, a net +1; e.g. a
			// 3-column query row with 10 metadata columns gives 14 slots.
			int newLength = r.length + tableRow.length + 1;
			if (generatePositions)
				newLength += 3;
			else if (isPos)
				newLength++;

			// copy original row to new row and add extra cols
			assert r.length < rowIndex;

			Object[] newr = new Object[newLength];

			// add in the category and index placeholders
			newr[catindex] = "default sort";
			newr[rowIndex] = rowId;
			assert (newr[rowIndex].equals(rowId));
			
			System.arraycopy(r, 0, newr, 0, r.length);
			assert (newr[rowIndex].equals(rowId));
			System.arraycopy(tableRow, 1, newr, r.length, tableRow.length - 1);
			assert (newr[rowIndex].equals(rowId));

			if (ticker.equals("s-SPY-20060203"))
				spyRow = newr;

			assert (newr[rowIndex].equals(rowId));
			rowsById.put(rowId, newr);
			mapByTicker.put(ticker, newr);
			// Row ids run from 0 and match list positions, so each widened row replaces its
			// original at the same index.
			rows.set(rowId++, newr);

			assert typeCheck(newr);
		}

		// check row width
		if (getRowCount() != 0) {
			Object[] r = getRow(0);
			assert (r.length == getColumnCount()) : query.getName() + " has "
					+ r.length + " items when it needs " + getColumnCount()
					+ " columns";
		}

		// fill in the annualized returns
		if (isPos)
			SimPosUtil.fillAnnualizedReturn(this);

	}

	@Override
	public TickerTable copy() {
		// The superclass copy keeps the old multimap, whose values are the original arrays, so
		// lookups on the copy are rebuilt from its own rows.
		TickerTable copy = (TickerTable) super.copy();
		copy.mapByTicker = HashMultimap.create();
		for (Object[] o : copy.rows) {
			copy.mapByTicker.put((String) o[0], o);
		}
		return copy;
	}

	public Collection<Object[]> getByTicker(String s) {
		return mapByTicker.get(s);
	}

	public TickerService.Ticker getTicker(int i) {
		String id = (String) getValueAt(i, 0);
		return TickerService.get().getTickerById(id);
	}
}
