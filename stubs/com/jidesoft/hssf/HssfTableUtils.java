// Stand-in for JIDE's HssfTableUtils: exports a JTable to an Excel 97-2003 (.xls) sheet through Apache POI's HSSF.
package com.jidesoft.hssf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;

public final class HssfTableUtils {

	/** built-in Excel formats used by default: "General", "#,##0" and "m/d/yy" */
	private static final int GENERAL = 0;
	private static final int INTEGER = 3;
	private static final int DATE = 0xe;

	/** turns table values into cell values and picks their built-in Excel number format */
	public interface CellValueConverter {

		Object convert(JTable table, Object value, int rowIndex, int columnIndex);

		int getDataFormat(JTable table, Object value, int rowIndex, int columnIndex);
	}

	/** turns a column name into the text of its header cell */
	public interface ColumnNameConverter {

		String convert(String columnName);
	}

	/** keeps numbers, booleans, dates and text; anything else becomes its text */
	public static class DefaultCellValueConverter implements CellValueConverter {

		@Override
		public Object convert(JTable table, Object value, int rowIndex, int columnIndex) {
			if (value == null || value instanceof Number || value instanceof Boolean || value instanceof Date
					|| value instanceof Calendar || value instanceof String)
				return value;
			return value.toString();
		}

		@Override
		public int getDataFormat(JTable table, Object value, int rowIndex, int columnIndex) {
			if (value instanceof Date || value instanceof Calendar)
				return DATE;
			if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte)
				return INTEGER;
			return GENERAL;
		}
	}

	private HssfTableUtils() {
	}

	/**
	 * Whether the Apache POI classes the export needs are on the class path. (This stand-in writes the .xls format
	 * with POI's HSSF, so that is what it checks.)
	 */
	public static boolean isXssfInstalled() {
		try {
			Class.forName("org.apache.poi.hssf.usermodel.HSSFWorkbook", false, HssfTableUtils.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException | LinkageError e) {
			return false;
		}
	}

	/**
	 * Writes the given rows and columns (view indices) of the table to one sheet of a new .xls workbook on out (left
	 * open). Headers are the column names, through nameConverter when given.
	 */
	public static void export(JTable table, OutputStream out, int row, int column, int rowCount, int columnCount,
			String sheetName, boolean includeHeader, CellValueConverter converter, ColumnNameConverter nameConverter)
			throws IOException {
		SpreadsheetVersion limits = SpreadsheetVersion.EXCEL97;
		int sheetRows = rowCount + (includeHeader ? 1 : 0);
		if (sheetRows > limits.getMaxRows() || columnCount > limits.getMaxColumns())
			throw new IOException("An Excel 97-2003 sheet holds at most " + limits.getMaxRows() + " rows and "
					+ limits.getMaxColumns() + " columns; the table has " + sheetRows + " rows and " + columnCount
					+ " columns");
		if (converter == null)
			converter = new DefaultCellValueConverter();

		try (HSSFWorkbook workbook = new HSSFWorkbook()) {
			Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(sheetName == null ? "Sheet1" : sheetName));
			int r = 0;
			if (includeHeader) {
				CellStyle headerStyle = workbook.createCellStyle();
				Font bold = workbook.createFont();
				bold.setBold(true);
				headerStyle.setFont(bold);
				Row header = sheet.createRow(r++);
				for (int c = 0; c < columnCount; c++) {
					String name = table.getColumnName(column + c);
					if (nameConverter != null)
						name = nameConverter.convert(name);
					Cell cell = header.createCell(c);
					cell.setCellValue(name);
					cell.setCellStyle(headerStyle);
				}
				sheet.createFreezePane(0, 1);
			}

			Map<Integer, CellStyle> styles = new HashMap<>();
			for (int i = 0; i < rowCount; i++) {
				Row sheetRow = sheet.createRow(r++);
				for (int c = 0; c < columnCount; c++) {
					int tableRow = row + i;
					int tableColumn = column + c;
					Object raw = table.getValueAt(tableRow, tableColumn);
					Object value = converter.convert(table, raw, tableRow, tableColumn);
					if (value == null)
						continue;
					Cell cell = sheetRow.createCell(c);
					if (value instanceof Number) {
						double d = ((Number) value).doubleValue();
						if (Double.isNaN(d) || Double.isInfinite(d))
							continue;
						cell.setCellValue(d);
					} else if (value instanceof Boolean) {
						cell.setCellValue((Boolean) value);
					} else if (value instanceof Date) {
						cell.setCellValue((Date) value);
					} else if (value instanceof Calendar) {
						cell.setCellValue((Calendar) value);
					} else {
						String text = value.toString();
						if (text.length() > limits.getMaxTextLength())
							text = text.substring(0, limits.getMaxTextLength());
						cell.setCellValue(text);
						continue;
					}
					int format = converter.getDataFormat(table, value, tableRow, tableColumn);
					if (format > GENERAL) {
						cell.setCellStyle(styles.computeIfAbsent(format, f -> {
							CellStyle style = workbook.createCellStyle();
							style.setDataFormat(f.shortValue());
							return style;
						}));
					}
				}
			}
			for (int c = 0; c < columnCount; c++)
				sheet.autoSizeColumn(c);
			workbook.write(out);
		}
	}
}
