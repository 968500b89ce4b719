/*
 * Writes a table as text: a header of column names joined by tabs, then one line per row with each
 * cell formatted by its column's type. The table is kept in a field so format can read its export
 * tokens for null, true and false. Dates become yyyy-MM-dd, date-times epoch milliseconds, NaN
 * numbers "nan", lists items joined by "##", and references their record id.
 */
package eye.transfer;

import eye.page.stock.EyeRef;
import eye.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;

/**
 * Writes a table as tab separated text in the form {@link TsvLoader} reads: a
 * header line, then one line per row.
 */
public class TsvExportVisitor {

	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private EyeTable table;

	public String runToString(EyeTable source) {
		this.table = source;
		source.init();
		StringBuilder b = new StringBuilder();
		String header = String.join("\t", source.getColumnNames());
		b.append(header);
		// Example: one column "id" gives a two-character header, written as "id" followed by two
		// tabs.
		if (header.length() < 3) {
			// the loader only takes a line of 3 characters or more as the header
			b.append("\t\t");
		}
		b.append('\n');
		int cols = source.getColumnCount();
		for (Object[] row : source.getRows()) {
			for (int col = 0; col < cols; col++) {
				if (col > 0) {
					b.append('\t');
				}
				// A row shorter than the column count is padded with the null token.
				Object value = col < row.length ? row[col] : null;
				b.append(format(value, source.getType(col)));
			}
			b.append('\n');
		}
		return b.toString();
	}

	protected String format(Object value, EyeType type) {
		if (value == null) {
			return table.exportNullToken;
		}
		switch (type) {
		case Boolean:
			return Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(value.toString()) ? table.exportTrueToken
					: table.exportFalseToken;
		case Date:
		case DateOnly:
			return formatDate(value);
		case DateTime:
			return String.valueOf(DateUtil.toDate(value).getTime());
		case Float:
		case Percent:
		case Price:
			if (value instanceof Number && Double.isNaN(((Number) value).doubleValue())) {
				return "nan";
			}
			return value.toString();
		case StringList:
			return join(value, false);
		case DateList:
			return join(value, true);
		case pickFilter:
		case homework:
			// A reference is written as its record id, empty when the id is null.
			if (value instanceof EyeRef) {
				Long id = ((EyeRef) value).recordId;
				return id == null ? "" : id.toString();
			}
			return value.toString();
		default:
			return clean(value.toString());
		}
	}

	/**
	 * Tabs and line breaks become spaces, so a cell never splits a line or a column.
	 */
	private String clean(String text) {
		return text.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
	}

	private String formatDate(Object value) {
		if (value instanceof String) {
			return (String) value;
		}
		return dateFormat.format(DateUtil.toDate(value));
	}

	private String join(Object value, boolean dates) {
		Collection<?> items;
		if (value instanceof Object[]) {
			items = Arrays.asList((Object[]) value);
		} else if (value instanceof Collection) {
			items = (Collection<?>) value;
		} else {
			// A value that is neither array nor collection is written as its cleaned text.
			return clean(value.toString());
		}
		StringBuilder b = new StringBuilder();
		for (Object item : items) {
			if (b.length() > 0) {
				b.append("##");
			}
			// Strings in a date list are kept as they are; other items go through the date format.
			b.append(dates && !(item instanceof String) ? formatDate(item) : clean(String.valueOf(item)));
		}
		return b.toString();
	}
}
