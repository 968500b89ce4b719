/*
 * Shows an EyeTableModel as two JIDE SortableTables that share one sorted, quick-search-filtered
 * model. The fixed table holds the named fixed columns and sits in the scroll pane's row header,
 * and the body table holds the rest. The constructor builds the toolbar, both tables and the row
 * height, then calls setModel. setModel wraps the source in the search widget's filtered model and
 * a type-aware SortableTableModel, moves the fixed columns across, sizes the columns, rebuilds the
 * typed filters and makes the fixed table share the body's selection model. Mouse-motion listeners
 * update the public highlight fields and repaint both tables, and export writes either an .xls
 * file from a combined table of both column sets or an HTML table to the clipboard.
 */
package eye.swing.table;

import com.jidesoft.grid.AbstractTableFilter;
import com.jidesoft.grid.IFilterableTableModel;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.TableColumnChooserPopupMenuCustomizer;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.hssf.HssfTableUtils;

import eye.service.stock.TickerService;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.treemap.TickerMapView;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.swing.widget.SearchWidget;
import eye.transfer.EyeTableModel;
import eye.transfer.EyeType;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.HtmlUtil;
import eye.util.LinkedEyeMap;
import eye.util.ObjectUtil;
import eye.util.UserException;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.util.swing.ClipboardUtil;
import eye.util.swing.ImageUtil;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import net.miginfocom.layout.CC;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * show the table, with quick search, resize/popup features
 * have a fixed column feature
 * 
 * generate the renderers and alter color/fonts
 * 
 * convert the objects when doing export.
 * 
 */
public class EyeTableWidget extends EyeBorderPanel {

	/**
	 * Holds every column that is neither fixed nor hidden; after setModel its selection model is
	 * also the fixed table's.
	 */
	private final SortableTable bodyTable;
	/**
	 * Not final because it is created in createFixedTable, which the constructor calls after
	 * bodyTable exists; it is shown through the row-header viewport.
	 */
	private SortableTable fixedTable;
	private EyeButton export;

	/**
	 * Its display model is the filtered model under wrapper; the override below rebuilds the typed
	 * filters before each text filter is applied.
	 */
	private final SearchWidget quickSearch;
	/**
	 * Column identifiers that setModel moves, in this order, out of the body table's column model
	 * into the fixed table's.
	 */
	public String[] fixedColumns;

	// viewport for row header so we can portray it
	private final JViewport viewport;
	/**
	 * Current model; setModel returns early when handed this same instance again.
	 */
	private EyeTableModel source;
	/**
	 * Identifiers removed from each table's column model in updateDisplayColumns; null means no
	 * column is hidden.
	 */
	private List<String> hiddenColumns;

	/**
	 * Sortable model over the quick search's filtered model and shared by both tables, so a row
	 * index here is in sorted, filtered order.
	 */
	private SortableTableModel wrapper;

	/** used by table to know to highlight the row */
	public int highlightedRow;
	/** when the sortable table header is getting hovered */
	public int highlightedColumnHeader = -1;
	/** Sortable table that is being highlighted */
	public SortableTable highlightedTable;

	/**
	 * Toolbar that receives the quick search, the export button and anything given to addButton.
	 */
	public MigPanel header;
	private EyeTableHeaderRenderer headerRenderer;

	/**
	 * The order of steps matters: headerRenderer and viewport must exist before setModel, because
	 * updateDisplayColumns installs the renderer and resizes the viewport, and bodyTable must
	 * exist before createFixedTable, which names and styles it.
	 */
	public EyeTableWidget(EyeTableModel source, List<String> hiddenColumns,
			MigPanel header, String... fixedColumns) {
		config(() -> "Create a new table model for " + source.toHandle());
		EyePanel buttonBar = new EyePanel(new BorderLayout());
		add(buttonBar, BorderLayout.NORTH);

		/*
		 * add a modified search widget that updates the filter model before
		 * applying the text filter
		 *
		 */
		quickSearch = new SearchWidget(null, null) {
			// Typed filters are rebuilt first so that they match the current columns and searched
			// column indices before the text is applied.
			public void applyFilter(String text) {
				EyeTableWidget.this.updateFilters();
				super.applyFilter(text);
			}
		};

		this.hiddenColumns = hiddenColumns;

		this.fixedColumns = fixedColumns;
		// The column check only runs when assertions are enabled; it looks each name up in the
		// source before any model is set.
		if (fixedColumns != null) {
			for (String column : fixedColumns) {
				assert source.findColumn(column) >= 0;
			}
		}

		// A header passed in by the caller is not added to this panel here; only the default
		// toolbar created for a null header is added.
		if (header == null) {
			header = TickerMapView.createDefaultToolbar(null);
			add(header, BorderLayout.NORTH);
		}
		this.header = header;
		createHeader(header);

		headerRenderer = createHeaderRenderer();
		bodyTable = createTable();

		createFixedTable();

		// The row height comes from a label rendered in the table font, e.g. a preferred height of
		// 16 becomes 16 * 1.4 = 22.4, which the int compound assignment truncates to 22.
		JLabel size = new JLabel("TEXT");
		size.setFont(Styles.Fonts.tableFont);
		int height = size.getPreferredSize().height;
		// A measured height under 12 is treated as bogus, so both tables keep their default row
		// height.
		if (height < 12) {
			Log.warning(height + " cannot be right, so avoiding this padding");
		} else {
			config(() -> source.toHandle() + " has a default height of "
					+ size.getPreferredSize().height);
			height *= 1.4;
			bodyTable.setRowHeight(height);
			fixedTable.setRowHeight(height);
		}
		// Copy into an effectively final local so the logging lambda can capture it.
		int finalHeight = height;
		config(() -> "Set  " + source.toHandle() + " row height to "
				+ finalHeight);

		/* scroller for body */
		JScrollPane scroll = new JScrollPane(bodyTable);

		/* widget shows the fixed column */
		viewport = new JViewport();
		// The viewport shows the fixed table and becomes the scroll pane's row header below, so it
		// scrolls vertically with the body.
		viewport.setView(fixedTable);

		/*
		 * set up the scrolling behavior so that (1) both scroll in sync and (2)
		 * the right column rects are selected
		 */

		setModel(source);

		/*
		 * set up the row header with the fixed table and link both scrolling
		 */
		scroll.setRowHeaderView(viewport);
		// The fixed table's header goes in the upper-left corner so that it lines up above the
		// row-header column.
		scroll.setCorner(JScrollPane.UPPER_LEFT_CORNER,
				fixedTable.getTableHeader());

		add(scroll);
	}

	/**
	 * show button at the given position.
	 */
	public <B extends JComponent> B addButton(B button, CC pos) {
		// Returns the same component so callers can keep configuring it.
		header.add(button, pos);
		return button;
	}

	public void addListSelectionListener(
			ListSelectionListener listSelectionListener) {
		// Because the fixed table shares this selection model, selections made in either table
		// reach the listener.
		bodyTable.getSelectionModel()
				.addListSelectionListener(listSelectionListener);
	}

	/**
	 * basic mouse listener for both the fixed and body table
	 * 
	 * @param mouseAdapter
	 */
	public void addMouseListenerToBody(MouseAdapter mouseAdapter) {
		// The same adapter goes on both tables, so handlers should use getTableFor to tell which
		// table fired.
		bodyTable.addMouseListener(mouseAdapter);
		fixedTable.addMouseListener(mouseAdapter);
	}

	/**
	 * Export the tabular data to an excel file.
	 */
	public void excelExport(String path) {

		// Appends .xls unless the path already ends in xls; "report" becomes "report.xls", while
		// "report.xls" is left as is.
		try {
			// Write to a file using an OutputStream...
			if (!path.endsWith("xls")) {
				path += ".xls";
			}
			FileOutputStream stream = new FileOutputStream(new File(path));
			// The export table carries the fixed columns followed by the body columns, so the
			// sheet matches the on-screen column order.
			final SortableTable copy = createExportTable();
			// The header converter looks each column key up in the source, strips HTML labels to
			// plain text with Jsoup, and marks suffixed keys; a key "pe-filter" labelled "P/E"
			// becomes "P/E filtered".
			HssfTableUtils.export(copy, stream, 0, 0, copy.getRowCount(),
					copy.getColumnCount(), "SortableTable", true,
					new Exporter(), (String columnKey) -> {

						int colIndex = source.findColumn(columnKey);
						String label = source.getColumnLabel(colIndex);

						if (label.contains("<")) {
							label = Jsoup.parse(label).text();
						}

						if (columnKey.endsWith("-filter")) {
							label += " filtered";
						} else if (columnKey.endsWith("-score")) {
							label += " scored";
						}
						return label;
					});
			stream.close();

			// The path is placed on the clipboard before launching Excel, so the user has it
			// whether or not the launch works.
			ClipboardUtil.copyToClipboard(path);
			boolean opened = FileUtil.launchExcel(path);

			if (opened) {
				Env.getRenderingService().report(
						"<HTML>Opened Excel with <b> " + path
								+ "</b> <br> Just in case there was a problem "
								+ "the path was copied to your clipboard as well.");
			} else {
				String msg = "<HTML>Finished exporting to <b>" + path
						+ "</b> <br>which has been copied into your clipboard. ";
				if (FileUtil.isWindows()) {
					msg += "<br> Supply a path with no spaces to directly open in excel.";
				}
				Env.getRenderingService().report(msg);
			}
		} catch (IOException e) {
			// A FileNotFoundException whose message mentions "used by another" suggests that the
			// file is open elsewhere; other missing-file errors show their message, and any other
			// IOException is logged and rethrown wrapped.
			if (e instanceof FileNotFoundException) {
				if (e.getMessage() != null
						&& e.getMessage().contains("used by another")) {
					throw new UserException("Sorry, we can't save " + path
							+ ". Could it be open in another window?", e, true);
				}
				throw new UserException("<HTML>Sorry, we can't save  "
						+ e.getMessage(), e, true);
			}
			Log.warning(e);
			throw ExceptionUtil.wrap(e);
		}
	}

	public SortableTable getBodyTable() {
		return bodyTable;
	}

	/**
	 * This is the filtered model beneath the sort wrapper, so its row order is unsorted.
	 */
	public IFilterableTableModel getDisplayTableModel() {
		return this.quickSearch.getDisplayTableModel();
	}

	public SortableTable getFixedTable() {
		return fixedTable;
	}

	public List<String> getHiddenColumns() {
		return hiddenColumns;
	}

	/**
	 * map data from the table
	 */
	public LinkedEyeMap getRowAsMap(int row) {

		// Keys are column names from wrapper, and the loop covers every model column, hidden and
		// fixed ones included; the row index is in sorted order.
		LinkedEyeMap value = new LinkedEyeMap();
		TableModel model = wrapper;
		for (int i = 0; i < model.getColumnCount(); i++) {
			String colName = model.getColumnName(i);
			Object colValue = model.getValueAt(row, i);
			value.put(colName, colValue);
		}

		return value;
	}

	public EyeTableModel getSource() {
		return source;
	}

	/**
	 * This handles events from a component inside a table or from a selection model; since both
	 * tables share one selection model, a selection event resolves to the fixed table, which comes
	 * first.
	 */
	public SortableTable getTableFor(EventObject e) {
		return getEnclosingTable(e.getSource());
	}

	public List<SortableTable> getTables() {
		// Fixed table first, then body; toHtml depends on this order to lay out its columns.
		return ListUtil.create(fixedTable, bodyTable);
	}

	public void setCellRenderer(String columnKey,
			EyeCellRenderer eyeCellRenderer) {
		// Searches both tables and throws IllegalArgumentException when neither has the column.
		TableColumn column = getTableColumn(columnKey);
		column.setCellRenderer(eyeCellRenderer);
	}

	public void setColumnWidth(String key, int width) {
		// JTable.getColumn throws IllegalArgumentException for an unknown identifier, which is
		// caught here so the next table is tried; the first table that has the key is the only one
		// changed.
		for (SortableTable t : getTables()) {
			try {
				TableColumn col = t.getColumn(key);
				if (col == null) {
					continue;
				}
				col.setPreferredWidth(width);
				// Resizing a fixed column changes the row header's width, so the viewport is
				// resized to match.
				if (t == fixedTable) {
					viewport.setPreferredSize(fixedTable.getPreferredSize());
				}
				return;
			} catch (IllegalArgumentException e) {
				// not in this table
			}
		}
		// Reached only when neither table has the key.
		throw new IllegalStateException(key + " column not found");
	}

	public void setHiddenColumns(List<String> hiddenColumns) {
		this.hiddenColumns = hiddenColumns;
	}

	public void setModel(EyeTableModel source) {
		// Setting the same instance twice returns without rebuilding anything, and fails the
		// assertion when assertions are enabled.
		if (source == this.source) {
			config(() -> "Same source, don't need to change model for "
					+ source.toHandle());
			assert false : "How did we get to duplicate set model for "
					+ source.toHandle();
			return;
		}
		config(() -> "Set model " + source.getTable().toHandle());
		// Must run on the event dispatch thread, since it replaces models and column models on
		// live tables.
		assert SwingUtilities.isEventDispatchThread();
		this.source = source;

		/*
		 * create the table model that filters on the quick search
		 */
		quickSearch.setTableModel(source);
		// The quick search now owns the filtering view of the source, and sorting is layered on
		// top of it.
		TableModel searchModel = quickSearch.getDisplayTableModel();

		/*
		 *  create a comparator that uses the eye type of the column to
		 *  do comparisons
		 */
		wrapper = new SortableTableModel(searchModel) {
			
			/*
			 * comparator for a column of numbers 
			 * (force numbers to be numbers)
			 */
			private  EyeDoubleComparator compareNumbers = new EyeDoubleComparator();
			
			// Comparators are fields, so one instance per wrapper serves every sort.
			private  EyeObjectComparator compareRest = new EyeObjectComparator();


			// Chooses by the source's EyeType for the column name: float types sort numerically
			// with NaN and null first, and every other type goes through ObjectUtil.compare.
			@Override
			protected Comparator getComparator(int columnIndex) {
				String colName = getColumnName(columnIndex);
				assert source != null;
				EyeType type = source.getColumnType(colName);
				assert type != null : "why does " + colName + " of index "
						+ columnIndex + " not have a type?";

				if (type.isFloat()) {
					return compareNumbers;
				}
				return compareRest;
			}
		};

		// Makes sorting go through getComparator for every column.
		wrapper.setAlwaysUseComparators(true);

		// share the same model
		bodyTable.setModel(wrapper);
		// Both tables share one model, so rows always line up; each table's column model decides
		// which columns it shows.
		fixedTable.setModel(wrapper);

		/*
		 * set up the fixed columns for the body table
		 */
		TableColumnModel fixedColumnModel = fixedTable.getColumnModel();
		// Setting the model rebuilt every column in both tables, so the fixed table is emptied
		// before it takes only its fixed columns.
		clearColumns(fixedColumnModel);

		// Each fixed column's TableColumn object is moved from the body's column model to the
		// fixed one, keeping its model index.
		for (String fixedColumnName : fixedColumns) {
			TableColumn fixedColumn = bodyTable.getColumn(fixedColumnName);
			assert fixedColumn != null;
			assert fixedColumn.getIdentifier().equals(
					fixedColumnName) : fixedColumn.getIdentifier() + " isn't "
					+ fixedColumnName;
			bodyTable.removeColumn(fixedColumn);
			fixedColumnModel.addColumn(fixedColumn);
		}

		// Sizing runs after the move, so each table measures only the columns it now shows.
		updateDisplayColumns();

		/*
		 * set up filtering
		 */
		updateFilters();

		// With one shared selection model, selecting a row in either table highlights the same row
		// in both.
		fixedTable.setSelectionModel(bodyTable.getSelectionModel());

		// Resize the row header to the fixed table's final width.
		viewport.setPreferredSize(fixedTable.getPreferredSize());

		// The column chooser popup goes on the body table's header only.
		TableHeaderPopupMenuInstaller installer = new TableHeaderPopupMenuInstaller(
				bodyTable);
		installer.addTableHeaderPopupMenuCustomizer(new TableColumnChooserPopupMenuCustomizer());
	}

	public void setSelectedRow(int selection) {
		for (SortableTable table : getTables()) {
			// Selection is a view row index; the shared model means the second call repeats the
			// same interval.
			table.setRowSelectionInterval(selection, selection);
		}
	}

	/**
	 * generate html for this table...
	 */
	public String toHtml() {
		// Header cells come from each column's header renderer and body cells from each cell
		// renderer, so the HTML shows the rendered text, markup included.
		Element table = new Element("table");
		table.addClass("eq-table"); // default layout
		table.addClass("zebra"); // striped

		Element header = table.appendElement("tr");

		for (SortableTable t : getTables()) {
			for (int col = 0; col < t.getColumnCount(); col++) {
				TableColumn column = t.getColumnModel().getColumn(col);
				TableCellRenderer renderer = column.getHeaderRenderer();
				// Assumes the header renderer returns a JLabel; row 0 is passed and col is the
				// view index within that table.
				JLabel render = (JLabel) renderer.getTableCellRendererComponent(
						t, column.getHeaderValue(), false, false, 0, col);
				String text = render.getText();
				header.append("<th>" + text + "</th>");
			}
		}

		// The row count is taken from the body table, which is the same as the fixed table's
		// because they share a model.
		for (int row = 0; row < bodyTable.getRowCount(); row++) {
			Element rowElem = table.appendElement("tr");

			for (SortableTable t : getTables()) {

				for (int col = 0; col < t.getColumnCount(); col++) {
					TableCellRenderer renderer = t.getCellRenderer(row, col);
					// Relies on the rendered component being both a TableCellRenderer and a
					// JLabel, as the cast and the text read below require.
					renderer = (TableCellRenderer) renderer
							.getTableCellRendererComponent(t,
									t.getValueAt(row, col), false, false, row,
									col);
					String text = ((JLabel) renderer).getText();
					rowElem.append("<td>" + text + "</td>");
				}
			}

		}

		// jsoup serialises the element tree as HTML markup.
		return table.toString();

	}

	/**
	 * Joins header values with tabs, leaving a trailing tab after the last one.
	 */
	public String toPrettyColumnString(JTable table) {
		Enumeration<TableColumn> columns = table.getColumnModel().getColumns();
		StringBuilder b = new StringBuilder();
		while (columns.hasMoreElements()) {
			TableColumn column = columns.nextElement();
			b.append(column.getHeaderValue() + "\t");
		}
		return b.toString();
	}

	@Override
	public String toString() {
		return getName();
	}

	protected void clearColumns(TableColumnModel columnModel) {
		// Always removes index 0 until the model is empty, so shifting indexes never skip a
		// column.
		while (columnModel.getColumnCount() > 0) {
			TableColumn col = columnModel.getColumn(0);
			columnModel.removeColumn(col);
		}
	}

	/* convenience for column */
	protected TableColumn col(int i) {
		// i is a view index in the body table's column model, not a model index.
		return this.bodyTable.getColumnModel().getColumn(i);
	}

	protected void computeAutoResizeMode() {
		// Compares 90% of the frame width with the combined preferred widths; e.g. a 1000-pixel
		// frame gives 900, so tables of 600 + 400 pixels switch both to mode 256, while narrower
		// tables stretch with AUTO_RESIZE_ALL_COLUMNS.
		int width = Sizes.getFrameWidth(.9);
		int tableWidths = fixedTable.getPreferredSize().width
				+ bodyTable.getPreferredSize().width;

		if (width < tableWidths) {
			bodyTable.setAutoResizeMode(256);
			fixedTable.setAutoResizeMode(256);
		} else {
			bodyTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
			fixedTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		}
	}

	protected EyeCellRenderer createCellRenderer() {
		// Each table gets its own renderer, bound to this widget.
		return new EyeCellRenderer(this);
	}

	protected void createFixedTable() {
		config(() -> "create table");
		// Depends on bodyTable already existing, since it names and styles it below.
		fixedTable = createTable();
		fixedTable.setName("Fixed");
		JTableHeader fixed = fixedTable.getTableHeader();
		// Fixed columns can't be dragged into a new order.
		fixed.setReorderingAllowed(false);

		bodyTable.setName("Body");

		bodyTable.setFont(Styles.Fonts.tableFont);
		fixedTable.setFont(Styles.Fonts.tableFont);
	}

	/**
	 * create the quick search and export button for the top of the table
	 */
	protected void createHeader(MigPanel header) {

		this.export = new EyeButton(
				ImageUtil.getScaledIcon("export-excel-icon.png", 20, 20),
				"Excel And CSV Export") {

			@Override
			public void actionPerformed(ActionEvent arg0) {

				String[] options = new String[] { "Export to Excel",
						"Add HTML to Clipboard" };
				// Option index 0 equals OK_OPTION and means Excel, index 1 equals NO_OPTION and
				// means HTML to the clipboard; closing the dialog gives CLOSED_OPTION, which does
				// nothing.
				int response = JOptionPane.showOptionDialog(null,
						"Chose how you would like to export the table", null,
						JOptionPane.OK_OPTION, JOptionPane.ERROR_MESSAGE,
						null, options, null);

				if (response == JOptionPane.OK_OPTION) {
					doExcelExport();
				} else if (response == JOptionPane.NO_OPTION) {
					ClipboardUtil.copyToClipboard(EyeTableWidget.this.toHtml());
				}
			}

			private void doExcelExport() {
				// The 2003 output format is set again on the body table before every export.
				EyeTableWidget.this.bodyTable.putClientProperty("ExcelOutputFormat:", "2003");
				// Without XSSF on the classpath the user gets a message and nothing is written.
				boolean xssfInstalled = HssfTableUtils.isXssfInstalled();
				if (!xssfInstalled) {
					JOptionPane
							.showMessageDialog(
									EyeTableWidget.this.export,
									"Export to Excel feature is disabled because one or several POI-XSSF dependency jars are missing in the classpath. Please include all the jars from poi release in the classpath and try to run again.");
					return;
				}
				JFileChooser chooser = new JFileChooser() {
					@Override
					protected JDialog createDialog(Component parent)
							throws HeadlessException {
						JDialog dialog = super.createDialog(parent);
						dialog.setTitle("Export to Excel file");
						return dialog;
					}
				};
				// Only an approved file choice exports; cancelling simply returns.
				int result = chooser.showDialog(EyeTableWidget.this.export, "Export");
				if (result == JFileChooser.APPROVE_OPTION) {
					String path = chooser.getSelectedFile().getAbsolutePath();
					EyeTableWidget.this.excelExport(path);
					return;
				}

			}

		};
		this.export.setText("Export");

		// The quick search docks west and the export button docks east.
		header.add(quickSearch, new CC().dockWest().pushY()
				.gap("5px", "5px", "5px", "5px"));

		header.add(export,
				new CC().dockEast().gap("5px", "5px", "5px", "5px"));
	}

	protected EyeTableHeaderRenderer createHeaderRenderer() {
		return new EyeTableHeaderRenderer(this);
	}

	/**
	 * we want to go create a totally normal sortable table
	 */
	protected SortableTable createTable() {
		// Sort icons are scaled once per table to the display scale.
		final int scale = Sizes.scale(10);
		final SortableTable newTable = new SortableTable() {

			@Override
			public Icon createSortIcon(boolean ascending) {
				if (ascending) {
					return ImageUtil.getScaledIcon("table-down.png", scale,
							scale);
				} else {
					return ImageUtil
							.getScaledIcon("table-up.png", scale, scale);
				}
			}

			@Override
			public String getTableHeaderToolTipText(int columnIndex) {
				// Returning null turns header tooltips off.
				return null;
			}

			@Override
			public String toString() {
				return getName();

			}

		};

		newTable.getTableHeader().setFont(Styles.Fonts.tableHeaderFont);

		// Hides JIDE's sort-order number on sorted headers.
		newTable.setShowSortOrderNumber(false);

		// only one row can be selected at a time
		newTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// starts out with Excel 2003 export
		newTable.putClientProperty("ExcelOutputFormat:", "2003");

		// The default cell renderer covers every column that has no renderer of its own.
		EyeCellRenderer renderer = createCellRenderer();
		renderer.setFont(Styles.Fonts.tableFont);
		newTable.setDefaultCellRenderer(renderer);

		/*
		 * we need the hovered row to change color as we hover
		 */
		newTable.addMouseMotionListener(new MouseMotionListener() {

			@Override
			public void mouseDragged(MouseEvent e) {
				// ignore
			}

			@Override
			public void mouseMoved(MouseEvent e) {

				// when the table itself is being hovered, unhighlight the
				// column
				highlightedColumnHeader = -1;
				highlightedTable = null;

				int row = newTable.rowAtPoint(e.getPoint());
				if (row != highlightedRow) {
					highlightedRow = row;
					for (JTable table : getTables()) {
						table.repaint();
					}
				}
			}

		});

		/*
		 * highlight the hovered column header
		 */
		newTable.getTableHeader().addMouseMotionListener(
				new MouseMotionListener() {

					@Override
					public void mouseDragged(MouseEvent e) {
						// ignore
					}

					@Override
					public void mouseMoved(MouseEvent e) {

						// Column indexes are per table, so highlightedTable is compared as well;
						// headers repaint only when the column or the table changes.
						int currentColumn = newTable.columnAtPoint(e
								.getPoint());
						if (currentColumn != highlightedColumnHeader
								|| highlightedTable != newTable) {
							highlightedColumnHeader = currentColumn;
							highlightedTable = newTable;
							for (JTable table : getTables()) {
								table.getTableHeader().repaint();
							}
						}
					}

				});

		return newTable;
	}

	/**
	 * use the auto resize until the tables reach a limit at which point we
	 * convert to a scrolling table
	 */
	protected void updateDisplayColumns() {

		// register fonts so font metrics work
		GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(
				Styles.Fonts.tableHeaderFont);

		config(() -> "update display columns for " + source.getTable().toHandle());

		for (SortableTable table : getTables()) {
			table.setFont(Styles.Fonts.tableFont);
			TableColumnModel colModel = table.getColumnModel();
			FontMetrics metric = table.getFontMetrics(table.getFont());

			// Short columns are sized with the width of wide capitals and longer ones with the
			// width of mixed-case text.
			double maxCharWidth = metric.stringWidth("MAD") / 3d;
			double averageCharWidth = metric.stringWidth("Abcde") / (double) 5;

			int minWidth = Sizes.scale(10);

			config(() -> "Max char width is "
					+ maxCharWidth
					+ ". Average char width is "
					+ averageCharWidth
					+ " min column width is " + minWidth);

			JLabel label = new JLabel();
			label.setFont(Styles.Fonts.tableHeaderFont);
			
			JEditorPane editor = new JEditorPane();
			editor.setContentType("text/html");
			editor.setFont(Styles.Fonts.tableHeaderFont);
			
			// finally interact with the col model
			int sortIconWidth = Sizes.scale(10) + 2;
			for (int i = 0; i < colModel.getColumnCount(); i++) {
				TableColumn col = colModel.getColumn(i);
				if (col.getHeaderRenderer() == null) {
					col.setHeaderRenderer(headerRenderer);
				}

				String id = (String) col.getIdentifier();

				// remove the column - the model will be updated later
				if (hiddenColumns != null && getHiddenColumns().contains(id)) {
					table.removeColumn(col);
					i--;
					continue;
				}

				int colIndex = source.findColumn(id);

				String colLabel = createColumnLabel(colIndex);

				// Example: an estimate of 10 chars at a max char width of 9.0 gives 90, and a
				// label 50 pixels wide gives 50 + 18 + 12 = 80, so the width is max(80, 90) + 7 =
				// 97; the int compound multiply truncates.
				int pref = source.getCharsInColumnEstimate(id);
				if (pref < 16) {
					pref *= maxCharWidth;
				} else {
					pref *= averageCharWidth;
				}
				label.setText(colLabel);
				label.setFont(Styles.Fonts.tableHeaderFont);
				int colLabelWidth = (int) label.getPreferredSize().getWidth()
						+ 18 + sortIconWidth;

				pref = Math.max(colLabelWidth, pref);
				pref += 7; // padding

				final int finalWidth = pref;
				config(() -> id + " final column width is " + finalWidth + " title preferred width was "
						+ colLabelWidth);

				col.setPreferredWidth(pref);

				EyeType type = source.getColumnType(colIndex);
				// Date columns can't shrink below their computed width; every other type may
				// shrink to the scaled minimum.
				switch (type) {
				case Date:
					col.setMinWidth(pref);
					break;
				default:
					col.setMinWidth(minWidth);
				}

				// The header value is the possibly HTML label built above, which the header
				// renderer shows.
				col.setHeaderValue(colLabel);
			}
		}

		/*
		 *  determine if everything should resize or not
		 */
		computeAutoResizeMode();

		// Column widths changed, so the row header is resized to the fixed table.
		viewport.setPreferredSize(fixedTable.getPreferredSize());

	}

	/*
	 * return a column from any table of this set
	 */
	TableColumn getTableColumn(String column) {
		// Any failure while looking in one table is taken to mean the column lives in the other
		// table.
		for (SortableTable table : getTables()) {
			try {
				return table.getColumn(column);
			} catch (Throwable e) {
				// not in this table....
			}
		}
		throw new IllegalArgumentException("Could not find column " + column);
	}

	private void config(Callable<String> message) {
		Log.config(message, "table");
	}

	/**
	 * Wraps the label in a font colour when ColorService has one for this column, then prefixes
	 * <HTML> when the result looks like HTML, so Swing renders the markup.
	 */
	private String createColumnLabel(int colIndex) {
		String color = ColorService.get().getHTMLColor(source.getTable(),
				colIndex);

		String htmlLabel = source.getColumnLabel(colIndex);
		if (color != null) { // color the source
			htmlLabel = "<font color=" + color + "> <nobr>" + htmlLabel
					+ "</font>";
		}
		if (HtmlUtil.isProbablyHTML(htmlLabel)) {
			htmlLabel = "<HTML>" + htmlLabel;
		}
		return htmlLabel;
	}

	private SortableTable createExportTable() {
		// The copy uses the body's model, so rows come out in sorted, filtered order; the same
		// TableColumn objects are added, so widths and header values carry over.
		SortableTable createTable = new SortableTable(bodyTable.getModel());
		TableColumnModel copyModel = createTable.getColumnModel();
		clearColumns(copyModel);

		// append all the columns
		for (int i = 0; i < fixedTable.getColumnCount(); i++) {
			copyModel.addColumn(fixedTable.getColumnModel().getColumn(i));
		}

		for (int i = 0; i < bodyTable.getColumnCount(); i++) {
			// col reads the body table's column model by view index.
			TableColumn col = col(i);
			copyModel.addColumn(col);
		}
		return createTable;
	}

	private SortableTable getEnclosingTable(Object component) {
		// Walks up the parent chain from the source component until it reaches a SortableTable.
		if (component instanceof JComponent) {
			JComponent p = (JComponent) component;
			while (p != null) {
				if (p instanceof SortableTable) {
					return (SortableTable) p;
				}
				p = (p == null ? null : (JComponent) p.getParent());
			}
		} else if (component instanceof ListSelectionModel) {
			ListSelectionModel p = (ListSelectionModel) component;
			// Both tables share one selection model, so this always matches the fixed table first.
			for (SortableTable t : getTables()) {
				if (t.getSelectionModel() == p) {
					return t;
				}
			}

		}

		return null;
	}

	private void updateFilters() {
		// All filters are cleared and rebuilt, so filters for columns that are hidden, moved or no
		// longer searched don't linger.
		IFilterableTableModel iModel = quickSearch.getDisplayTableModel();
		iModel.removeAllFilters();

		int[] searching = quickSearch.getActualSearchingColumnIndices();
		assert searching != null;
		// Sorted so that binarySearch below can test membership.
		Arrays.sort(searching); // faster lookups

		for (SortableTable table : getTables()) {
			TableColumnModel colModel = table.getColumnModel();

			for (int i = 0; i < colModel.getColumnCount(); i++) {
				TableColumn col = colModel.getColumn(i);

				String id = (String) col.getIdentifier();

				// Filters are keyed by model index, which stays the same when columns move between
				// tables.
				int index = col.getModelIndex();
				if (Arrays.binarySearch(searching, index) >= 0) {
					EyeType type = source.getDisplayType(id);
					AbstractTableFilter filter = null;
					// Only the listed display types get a TypedFilter, which matches against
					// formatted text; other types get no filter from this method.
					switch (type) {
					case Date:
					case Coded:
					case Boolean:
					case Percent:
					case Float:
					case Long:
						filter = new TypedFilter(type, id);
						break;

					default:
						break;
					}

					if (filter != null) {
						iModel.addFilter(index, filter);
					}
				}
			}
		}

	}

	/**
	 * checks for nulls and processes html
	 */
	public class Exporter extends HssfTableUtils.DefaultCellValueConverter {

		@Override
		public Object convert(JTable table, Object value, int rowIndex,
				int columnIndex) {
			// The base conversion runs first, and then this converter adjusts its result by type.
			Object o = super.convert(table, value, rowIndex, columnIndex);
			String key = table.getColumnName(columnIndex);
			// Dates held as Long milliseconds become java.util.Date, but only for columns the
			// source knows to be Date typed.
			if (o instanceof Long && source.containsColumn(key) && source.getColumnType(key) == EyeType.Date) {
				// dates are held as milliseconds
				o = new java.util.Date((Long) o);
			} else if (o instanceof Double && ((Double) o).isNaN()) {
				// no object means blank
				o = null;
			} else if (o instanceof String) {
				String text = (String) o;
				if (StringUtils.startsWithIgnoreCase(text, "<html>")
						|| (text.contains("<") && text.contains(">"))) {
					// Any text that starts with <html> or contains both < and > is turned into
					// plain text.
					o = HtmlUtil.convertToText(text);
				} else if (StringUtils.startsWith(text, "s-")) {
					// Values starting with "s-" are looked up as ticker ids and exported as that
					// ticker's handle.
					TickerService.Ticker t = TickerService.get().getTickerById(text);
					o = t.toHandle();
				}
			}
			return o;
		}

		@Override
		public int getDataFormat(JTable table, Object value, int rowIndex,
				int columnIndex) {
			// Every Double gets data format 4; other values keep the base format.
			if (value instanceof Double) {
				return 4;
			}
			return super.getDataFormat(table, value, rowIndex, columnIndex);
		}
	}

	/**
	 * create a typed filter
	 *
	 */
	public final class TypedFilter extends AbstractTableFilter {
		/**
		 * Display type used to format each cell before matching.
		 */
		EyeType type;
		private final String id;

		public TypedFilter(EyeType type, String id) {
			this.type = type;
			this.id = id;
		}

		/**
		 * if this string is ignoring case found in the type
		 */
		@Override
		public boolean isValueFiltered(Object value) {
			// Formats the cell by its type and looks for the search text ignoring case; a cell
			// shown as "Abc" with search "b" is kept, and returning true filters the row out.
			String text = quickSearch.getText();
			String cellText = type.format(value);
			boolean result = StringUtils.indexOfIgnoreCase(cellText, text) > -1;
			return !result;
		}

		public String toString() {
			return "search:" + id;
		}

	}

	private static final class EyeDoubleComparator implements
			Comparator<Double> {
		@Override
		public int compare(Double o1, Double o2) {
			// Equal values, including two nulls, compare as 0; otherwise null and NaN sort before
			// every number, e.g. NaN vs 3.0 gives -1.
			if (ObjectUtil.equals(o1, o2)) {
				return 0;
			}
			if (o1 == null || o1.isNaN()) {
				return -1;
			}
			if (o2 == null || o2.isNaN()) {
				return 1;
			}
			return o1.compareTo(o2);
		}
	}

	private static final class EyeObjectComparator implements
			Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			// All non-float columns are ordered by ObjectUtil.compare.
			return ObjectUtil.compare(o1, o2);
		}
	}
}
