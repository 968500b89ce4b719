/*
 * Filters a source table into a read-only view model. Typed text, trimmed and lower-cased, is
 * matched as a substring against each searched column's value; a column with added filters is
 * judged by those filters instead. Each edit of the field re-runs applyFilter, and each refresh
 * rebuilds the list of kept source rows and fires a data change. The view also listens to its
 * source, so edits there refresh it.
 */
package eye.swing.widget;

import com.jidesoft.filter.Filter;
import com.jidesoft.grid.IFilterableTableModel;

import eye.swing.Sizes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * A quick filter for a table: the rows of the display model are those of the source model in which one of the
 * searched columns contains the typed text (or passes the filters added for it).
 */
public class SearchWidget extends EyePanel {

	private final JTextField field;
	private final FilterModel display = new FilterModel();
	private String hintText;
	private int[] columnIndices;
	private int[] searchingColumnIndices;

	public SearchWidget() {
		this(null, null);
	}

	/** the source table model and the columns to search (null: all) */
	public SearchWidget(TableModel source, int[] searchingColumns) {
		super(new BorderLayout());
		// The hint is drawn after normal painting and only while the field is empty and unfocused,
		// so it never mixes with typed text.
		field = new JTextField(12) {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				if (hintText != null && getText().isEmpty() && !isFocusOwner()) {
					g.setColor(Color.gray);
					g.setFont(getFont());
					int y = getInsets().top + g.getFontMetrics().getAscent();
					g.drawString(hintText, getInsets().left + Sizes.scale(2), y);
				}
			}
		};
		// All three document events refilter, so typing, deleting and setSearchingText each update
		// the rows.
		field.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				applyFilter(getText());
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				applyFilter(getText());
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				applyFilter(getText());
			}
		});
		add(field, BorderLayout.CENTER);
		// Set before setTableModel, because the first refresh already reads the searched columns.
		searchingColumnIndices = searchingColumns;
		if (source != null) {
			setTableModel(source);
		}
	}

	/** filters the display model with the text */
	public void applyFilter(String text) {
		// Null becomes empty text, which with no filters keeps every row.
		display.text = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
		display.refresh();
	}

	/** the columns searched: the searching columns, else the allowed columns, else all */
	public int[] getActualSearchingColumnIndices() {
		if (searchingColumnIndices != null) {
			// Copies are returned, so a caller cannot change the stored arrays.
			return searchingColumnIndices.clone();
		}
		if (columnIndices != null) {
			return columnIndices.clone();
		}
		int n = display.source == null ? 0 : display.source.getColumnCount();
		int[] all = new int[n];
		for (int i = 0; i < n; i++) {
			all[i] = i;
		}
		return all;
	}

	public int[] getColumnIndices() {
		return columnIndices;
	}

	public IFilterableTableModel getDisplayTableModel() {
		return display;
	}

	public String getSearchingText() {
		return getText();
	}

	public String getText() {
		return field.getText();
	}

	public JTextField getTextField() {
		return field;
	}

	public void setColumnIndices(int[] columnIndices) {
		this.columnIndices = columnIndices;
		display.refresh();
	}

	public void setHintText(String hintText) {
		this.hintText = hintText;
		field.setToolTipText(hintText);
		field.repaint();
	}

	public void setSearchingColumnIndices(int[] searchingColumnIndices) {
		this.searchingColumnIndices = searchingColumnIndices;
		display.refresh();
	}

	public void setSearchingText(String text) {
		field.setText(text == null ? "" : text);
	}

	public void setTableModel(TableModel source) {
		// The listener moves from the old source to the new one, so the old source no longer
		// refreshes this view.
		if (display.source != null) {
			display.source.removeTableModelListener(display.listener);
		}
		display.source = source;
		if (source != null) {
			source.addTableModelListener(display.listener);
		}
		display.refresh();
		// Column count, names and classes follow the new source, hence a structure change as well
		// as the data change from refresh.
		display.fireTableStructureChanged();
	}

	private class FilterModel extends AbstractTableModel implements IFilterableTableModel {
		TableModel source;
		String text = "";
		/**
		 * Several filters on one column must all pass; columns keep the order in which they first
		 * got a filter.
		 */
		final Map<Integer, List<Filter>> filters = new LinkedHashMap<>();
		/**
		 * Maps view rows to source rows: with rows {2, 5}, view row 1 reads source row 5.
		 */
		int[] rows = new int[0];
		final javax.swing.event.TableModelListener listener = e -> refresh();

		@Override
		public void addFilter(int column, Filter filter) {
			filters.computeIfAbsent(column, c -> new ArrayList<>()).add(filter);
		}

		@Override
		public void clearFilters() {
			filters.clear();
			refresh();
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return source == null ? Object.class : source.getColumnClass(column);
		}

		@Override
		public int getColumnCount() {
			return source == null ? 0 : source.getColumnCount();
		}

		@Override
		public String getColumnName(int column) {
			return source.getColumnName(column);
		}

		@Override
		public int getRowCount() {
			return rows.length;
		}

		@Override
		public Object getValueAt(int row, int column) {
			return source.getValueAt(rows[row], column);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}

		@Override
		public void refresh() {
			if (source == null) {
				rows = new int[0];
			} else {
				int n = source.getRowCount();
				// Sized for every source row, then trimmed to the count kept.
				int[] kept = new int[n];
				int count = 0;
				int[] searching = getActualSearchingColumnIndices();
				for (int r = 0; r < n; r++) {
					if (accepts(r, searching)) {
						kept[count++] = r;
					}
				}
				rows = java.util.Arrays.copyOf(kept, count);
			}
			fireTableDataChanged();
		}

		@Override
		public void removeAllFilters() {
			filters.clear();
		}

		/** a row passes if one searched column passes all of its filters (the text for columns without filters) */
		@SuppressWarnings("unchecked")
		private boolean accepts(int row, int[] searching) {
			// Nothing to match, so every row is kept without reading any cell.
			if (text.isEmpty() && filters.isEmpty()) {
				return true;
			}
			for (int column : searching) {
				// Indices beyond the source's columns are skipped rather than read.
				if (column < 0 || column >= source.getColumnCount()) {
					continue;
				}
				Object value = source.getValueAt(row, column);
				List<Filter> columnFilters = filters.get(column);
				boolean passes;
				if (columnFilters != null) {
					passes = true;
					for (Filter f : columnFilters) {
						if (f.isValueFiltered(value)) {
							passes = false;
							break;
						}
					}
				} else {
					// Example: text "app" matches "Apple Inc" since "apple inc" contains it; a
					// null cell never matches non-empty text. With empty text, any searched column
					// without filters passes.
					passes = text.isEmpty() || (value != null
							&& String.valueOf(value).toLowerCase(Locale.ROOT).contains(text));
				}
				// Columns are alternatives: the first passing column keeps the row.
				if (passes) {
					return true;
				}
			}
			return false;
		}
	}

}
