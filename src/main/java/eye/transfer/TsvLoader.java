/*
 * Parses delimited text, tab-separated by default or comma-separated through loadCsv, into the
 * rows of an EyeTable. The static load methods build a loader and call run, which splits the
 * content into lines and takes column names from the first line when the table has none. It then
 * converts each cell by its column's EyeType and appends each row, optionally keying it in a map
 * by its first cell. Date cells go through createDate, which can switch this loader's date format
 * for the rest of the load.
 */
package eye.transfer;

import eye.service.ServiceEnv;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.StopWatch;
import eye.util.StringUtil;
import eye.util.collection.ArrayUtil;
import eye.util.logging.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TsvLoader {


	private final EyeTable table;


	/**
	 * Raw input; getLines overwrites it with a copy that has carriage returns removed.
	 */
	String content;
	StopWatch watch ;
	/**
	 * Field delimiter; splitterLength is the number of characters skipped after each field end to
	 * reach the next field.
	 */
	private String splitter;
	private int splitterLength;

	public DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	public SimpleDateFormat[] altFormats = { new SimpleDateFormat("M/d/yyyy"),
			new SimpleDateFormat("d-MMM-yy") };

	

	/**
	 * When true, String cells are interned, so repeated values share one instance.
	 */
	public boolean internStrings;

	/**
	 * Set by the first date parse attempt, successful or not, so createDate only tries to detect
	 * another date format once.
	 */
	boolean parsedServerDate;
	
	boolean inferTypes = false;

	public TsvLoader(EyeTable newTable, String newContent) {
		this(newTable, newContent, "\t");

	}

	private TsvLoader(EyeTable newTable, String newContent, String splitter) {
		this.table = newTable;
		this.content = newContent;
		this.splitter = splitter;
		this.splitterLength = splitter.length();
	}

	public static void load(EyeTable table, String newContent) {
		TsvLoader tsvLoader = new TsvLoader(table, newContent);
		tsvLoader.run();

	}

	public static void load(EyeTable results, String newContent, String splitter) {
		TsvLoader tsvLoader = new TsvLoader(results, newContent, splitter);
		tsvLoader.run();
	}

	public static EyeTable load(File file, boolean createIndex) {
		if (!file.exists()) {
			throw new IllegalStateException(FileUtil.getCannonicalPath(file)
					+ " does not exist");
		}
		String content = FileUtil.load(file);
		return load(content, createIndex);

	}

	/**
	 * Same as the tab-separated path, but the caller chooses whether run builds the first-column
	 * row map.
	 */
	public static EyeTable load(String content, boolean createIndex) {
		EyeTable t = new EyeTable();
		t.useIndex = createIndex;
		TsvLoader tsvLoader = new TsvLoader(t, content);
		tsvLoader.splitter = "\t";
		tsvLoader.splitterLength = tsvLoader.splitter.length();
		tsvLoader.run();
		return t;

	}
	
	
	/**
	 * Comma-separated input never gets a row index, and only this splitter enables the
	 * quoted-field handling in run.
	 */
	public static EyeTable loadCsv(String content ) {
		EyeTable t = new EyeTable();
		t.useIndex = false;
		TsvLoader tsvLoader = new TsvLoader(t, content);
		tsvLoader.splitter = ",";
		tsvLoader.splitterLength = tsvLoader.splitter.length();
		tsvLoader.run();
		return t;

	}

	public void run() {

		watch = new StopWatch("TsvLoader", false);
		ArrayList<Object[]> rows = table.rows;
		List<String> columnNames = table.getColumnNames();
		String[] lines = getLines();
		
		
		int size = columnNames.size();
		// When the table has no columns, they come from the first line, split on the splitter as a
		// regular expression.
		if (size==0){ // file didn't specify columns
			table.addColumnNames(lines[0].split(splitter));
			size = columnNames.size();
		}
		
		ArrayList<EyeType> columnTypes = table.ensureColumnTypes();

		boolean useIndex = table.useIndex;
		HashMap<Object, Object[]> rowMap = null;
		
		if (useIndex) {
			rowMap = new HashMap<Object, Object[]>();
			table.setRowMap(rowMap);
		}

		EyeType[] types = columnTypes.toArray(new EyeType[] {}); // what types do we need
		int length = lines.length;
		
		String rawRow = null;
		
		
		// Skips lines up to and including the first one of three or more characters, treated as
		// the header, even when the table already had column names.
		int start = 0;
		while (lines[start++].length()<3);  // skip past header
		
		try {
			for (int i = start; i < length; i++) {
				rawRow = lines[i];
				
				if (rawRow.startsWith("#")){
					continue;
				}
				
				// Lines shorter than three characters are treated as blank and skipped, as are
				// lines starting with #.
				if (rawRow.length()<3){
					continue;
				}
				Object[] row = new Object[size];
				int colStart = 0;
				int colStop = 0;
				boolean useComma = splitter.equals(",");
				for (int j = 0; j < size; j++) {
					EyeType type = types[j];
					colStop = rawRow.indexOf(splitter, colStart);

					// The last field has no trailing delimiter, so it runs to the end of the line.
					if (colStop == -1) {
						colStop = rawRow.length();
					}

					// quoted field: the column ends after the closing quote
					if (useComma && (rawRow.indexOf('"', colStart) == colStart)) {
						int quote = rawRow.indexOf('"', colStart + 1);
						while (quote != -1 && quote + 1 < rawRow.length() && rawRow.charAt(quote + 1) == '"') {
							quote = rawRow.indexOf('"', quote + 2);
						}
						colStop = quote + 1;
						// colStop is 0 only when indexOf returned -1, meaning no closing quote was
						// found.
						if (colStop==0) {
							throw new IllegalStateException("We have an unmatched quote in : "+ rawRow );
						} 
					}

					String toParse = rawRow.substring(colStart, colStop);

					// strip quotes
					if (toParse.length() >= 2 && toParse.charAt(0) == '"'
							&& toParse.charAt(toParse.length() - 1) == '"') {
						toParse = toParse.substring(1, toParse.length() - 1);
						toParse = toParse.replace("\"\"", "\"");
					}
					
					colStart = colStop + splitterLength;
					Object parsed; 
					// Empty cells and the table's null token become NaN for Float and Percent, 0
					// for Long, FALSE for Boolean and null for every other type.
					if (toParse.length() == 0 || toParse.equals(table.exportNullToken) ) {

						if (type == EyeType.Float) {
							parsed = Double.NaN;
						}
						else if (type == EyeType.Percent) {
							parsed = Double.NaN;
							
						}
						else if (type == EyeType.Long) {
							parsed = 0L;
						} else if (type == EyeType.Boolean) {
							parsed = Boolean.FALSE;
						} else {
							parsed = null;
						}
					} else {

						// Any failure in a cell is rethrown with the cell text, the raw row, and
						// the expected column name and type.
						try {

							switch (type) {
							case Float:
							case Percent:
							case Price:
								if ("nan".equals(toParse)) {
									parsed = Double.NaN;
								} else {
									parsed = Double.parseDouble(toParse);
								}
								break;
							case Long:
								parsed = Long.parseLong(toParse);
								break;
							case Integer:
								parsed = Integer.parseInt(toParse);
								assert parsed != null;
								break;
							case String:
								parsed = toParse;
								if (internStrings && (toParse!=null)) {
									parsed = toParse.intern(); 
								}
								break;
							// DateTime cells hold epoch milliseconds and become Date objects.
							case DateTime:
								long time = Long.parseLong(toParse);
								parsed = new Date(time);
								break;
							case Date:
								Date date = createDate(toParse);
								if (date == null) {
									parsed = null;
								} else {
									// Date cells are stored as epoch milliseconds, while DateOnly
									// cells keep the Date object.
									parsed = date.getTime(); // always put java dates into longs
								}
								break;
							case DateOnly:
								parsed = createDate(toParse);
								break;
								case Boolean:
									String toCompare = toParse.toLowerCase();
									// Accepts true/t/yes/1 and false/f/no/0 in any letter case;
									// any other text fails the row.
									if (toCompare.equalsIgnoreCase("true") || toCompare.equals("t") || toCompare.equals("yes") || toCompare.equals("1")){
										parsed = Boolean.TRUE;
									}
									
									else if (toCompare.equals("false") || toCompare.equals("f") || toCompare.equals("no") || toCompare.equals("0")) {
										parsed = Boolean.FALSE;
									} else {
										throw new RuntimeException("Bad boolean value " + toParse);
									}
									break;
									
							case StringList:
								if (StringUtil.isEmpty(toParse)) {
									parsed = null;
								} else {
									parsed = toParse.split("##");
								}
								break;
							case DateList:
								if (StringUtil.notEmpty(toParse)) {
									String[] data = toParse.split("##");
									List<Date> dates = new ArrayList<Date>();

									for (String element : data) {
										// Each ##-separated element is parsed with the current
										// format, which createDate may already have switched.
										dates.add(format.parse(element));
									}
									parsed = dates;
								} else {
									parsed = null;
								}
								break;
							case pickFilter:
							case homework:
								if (StringUtil.notEmpty(toParse)) {
									Long id =  Long.parseLong(toParse);
									// Numeric ids for these types are resolved to references
									// through the service environment.
									parsed = ServiceEnv.get().ensureRef(id,type);
								} else {
									parsed = null;
								}
								break;
							default:
								throw new RuntimeException("Don't know how to handle " + type);
							}
						} 

						catch (Throwable e) {
							throw new RuntimeException(
									"Encountered error while parsing " + toParse
											+ " in row " + rawRow + "\n"
											+ " expected column was "
											+ columnNames.get(j) + " of type "
											+ type, e);
						}
					}
					row[j] = parsed;
				}


				if (useIndex) {
					// Keyed by the first column; a later row with the same key replaces the
					// earlier one in the map but both stay in rows.
					rowMap.put(row[0], row);
				}
				rows.add(row);
			}

			if (rows.size() > 0) {
				if (table.getColumnNames() != null) {
					assert (rows.get(0).length == table.getColumnCount());
				}
			}
		}

		catch (Exception e) {
			throw new RuntimeException("'" + rawRow + "' was not processed correctly", e);
		}

		if (table.useIndex) {
			table.setRowMap(rowMap);
		}
		watch.report("Loaded Table index:" + useIndex);
	}

	/**
	 * Tries the current format first. After the first failed attempt, later failures return null
	 * for "N/A" and otherwise rethrow. On that first failure, the alternate formats are tried in
	 * order, and the first one that parses becomes the format for all later cells.
	 */
	protected Date createDate(String toParse) throws ParseException {
		Date dateOnly = null;

		try {
			dateOnly = format.parse(toParse);
			parsedServerDate = true;
		}

		catch (Throwable e) {
			if (parsedServerDate) { // we previously spotted the server date
									// once correctly
				if ("N/A".equals(toParse)) {
					return null;
				}

				throw ExceptionUtil.wrap(e);
			}

			parsedServerDate = true;

			for (SimpleDateFormat format : altFormats) {
				try {
					dateOnly = format.parse(toParse);
					this.format = format;
					Log.info("Switching to date format " + ArrayUtil.indexOf(altFormats, format),"data");
					break; // done
				}

				// failed, try the next format
				catch (Throwable t) {
				}
			}

			// If anything parsed we have a date otherwise not
			if (dateOnly == null) {
				throw ExceptionUtil.wrap(e);
			}
		}

		// The parsed date is passed through DateUtil.makePure before it is returned.
		DateUtil.makePure(dateOnly);
		return dateOnly;
	}

	/**
	 * Removing carriage returns lets CRLF input split cleanly on newlines; String.split also drops
	 * trailing empty lines.
	 */
	protected String[] getLines() {
		if (content.contains("\r")) {
			content = content.replace("\r", "");
			watch.report("Getting rid of \\r" + table.getName(),false);

		}
		watch.report("replace \\r", false);
		String[] lines = content.split("\n");
		watch.report("Split line for " +table.getName(), false);
		
		return lines;
	}
}
