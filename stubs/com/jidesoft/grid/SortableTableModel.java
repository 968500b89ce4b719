// Stand-in for JIDE Grids' SortableTableModel: a view of a table model with its rows sorted by one or more columns.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class SortableTableModel extends AbstractTableModel {

	/** nulls first; same-class Comparables by their order; the rest by text, ignoring case */
	private static final Comparator<Object> NATURAL = (a, b) -> {
		if (a == b)
			return 0;
		if (a == null)
			return -1;
		if (b == null)
			return 1;
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			@SuppressWarnings("unchecked")
			Comparable<Object> c = (Comparable<Object>) a;
			return c.compareTo(b);
		}
		return a.toString().compareToIgnoreCase(b.toString());
	};

	private static final class SortKey {
		final int column;
		boolean ascending = true;

		SortKey(int column) {
			this.column = column;
		}
	}

	private final TableModel actual;
	private final List<SortKey> sortKeys = new ArrayList<>();
	private boolean alwaysUseComparators;
	/** actual row index of each shown row */
	private int[] order = new int[0];

	public SortableTableModel(TableModel actual) {
		this.actual = actual;
		order = computeOrder();
		actual.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				actualChanged(e);
			}
		});
	}

	public TableModel getActualModel() {
		return actual;
	}

	public int getActualRowAt(int row) {
		return order[row];
	}

	public boolean isAlwaysUseComparators() {
		return alwaysUseComparators;
	}

	/** if true, getComparator(column) compares every value; otherwise same-class Comparables use their own order */
	public void setAlwaysUseComparators(boolean alwaysUseComparators) {
		this.alwaysUseComparators = alwaysUseComparators;
		resort();
	}

	/** the comparator for the values of a column */
	@SuppressWarnings("rawtypes")
	protected Comparator getComparator(int columnIndex) {
		return NATURAL;
	}

	/**
	 * Sorts by the column: a plain click makes it the only sort column, ascending, then descending, then unsorted;
	 * with add, it is added to (or toggled within) the current sort columns.
	 */
	public void sortColumn(int column, boolean add) {
		SortKey key = null;
		for (SortKey k : sortKeys)
			if (k.column == column)
				key = k;
		if (!add) {
			sortKeys.clear();
			if (key != null)
				sortKeys.add(key);
		}
		if (key == null) {
			sortKeys.add(new SortKey(column));
		} else if (key.ascending) {
			key.ascending = false;
		} else {
			sortKeys.remove(key);
		}
		resort();
	}

	public void unsort() {
		sortKeys.clear();
		resort();
	}

	public boolean isColumnSorted(int column) {
		return getColumnSortRank(column) >= 0;
	}

	public boolean isColumnAscending(int column) {
		for (SortKey k : sortKeys)
			if (k.column == column)
				return k.ascending;
		return true;
	}

	/** 0 for the first sort column, 1 for the second, ...; -1 if the column is not sorted */
	public int getColumnSortRank(int column) {
		for (int i = 0; i < sortKeys.size(); i++)
			if (sortKeys.get(i).column == column)
				return i;
		return -1;
	}

	public int getSortColumnCount() {
		return sortKeys.size();
	}

	private void resort() {
		order = computeOrder();
		fireTableDataChanged();
	}

	@SuppressWarnings("unchecked")
	private int[] computeOrder() {
		int n = actual.getRowCount();
		Integer[] rows = new Integer[n];
		for (int i = 0; i < n; i++)
			rows[i] = i;
		if (!sortKeys.isEmpty()) {
			List<SortKey> keys = new ArrayList<>(sortKeys);
			Comparator<Object>[] comparators = new Comparator[keys.size()];
			for (int i = 0; i < keys.size(); i++)
				comparators[i] = getComparator(keys.get(i).column);
			Arrays.sort(rows, (r1, r2) -> {
				for (int i = 0; i < keys.size(); i++) {
					SortKey k = keys.get(i);
					Object a = actual.getValueAt(r1, k.column);
					Object b = actual.getValueAt(r2, k.column);
					int c;
					if (!alwaysUseComparators && a instanceof Comparable && b != null && a.getClass() == b.getClass())
						c = NATURAL.compare(a, b);
					else
						c = comparators[i].compare(a, b);
					if (c != 0)
						return k.ascending ? c : -c;
				}
				return 0;
			});
		}
		int[] result = new int[n];
		for (int i = 0; i < n; i++)
			result[i] = rows[i];
		return result;
	}

	private void actualChanged(TableModelEvent e) {
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
			sortKeys.removeIf(k -> k.column >= actual.getColumnCount());
			order = computeOrder();
			fireTableStructureChanged();
			return;
		}
		int[] old = order;
		order = computeOrder();
		if (e.getType() == TableModelEvent.UPDATE && e.getLastRow() != Integer.MAX_VALUE
				&& Arrays.equals(old, order)) {
			// same order: repaint without losing the selection
			if (order.length > 0)
				fireTableRowsUpdated(0, order.length - 1);
		} else {
			fireTableDataChanged();
		}
	}

	@Override
	public int getRowCount() {
		return order.length;
	}

	@Override
	public int getColumnCount() {
		return actual.getColumnCount();
	}

	@Override
	public String getColumnName(int column) {
		return actual.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return actual.getColumnClass(column);
	}

	@Override
	public Object getValueAt(int row, int column) {
		return actual.getValueAt(order[row], column);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return actual.isCellEditable(order[row], column);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		actual.setValueAt(value, order[row], column);
	}
}
