package eye.util;

import eye.transfer.EyeTable;
import eye.transfer.EyeType;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * For processing Jsoup from the jsoup library
 *
 */
public class JSoupUtil {
	
	/**
	 * Given some html, compact it to fit on one line
	 * @param result
	 * @return
	 */
	public static String cleanAndCompress(String result) {
		Document d = Jsoup.parse(result);
		// Turning off pretty printing keeps the markup on as few lines as the source had.
		d.outputSettings().indentAmount(0).prettyPrint(false);
		return d.html();
		
	}

	/**
	 * Get the number of ancestors of some tag until you get to the target tag
	 * 
	 * Example, how deep this element is from the html element, but do not go up to the html element to do the counting
	 * 
	 * @param item
	 * @param tagBetween
	 * @param tagEnd
	 * @return
	 */
	public static int getAncestorCount (Element item, String tagBetween, String tagEnd) {
		int count = 0;
		while(true) {
			if ( item == null) return count;
			// The starting element counts if it matches tagBetween. The tagEnd check comes second,
			// so an element matching both is counted. With no tagEnd ancestor, the count reached
			// at the root is returned.
			if ( item.tagName().contentEquals(tagBetween)) count = count + 1;
			if ( item.tagName().contentEquals(tagEnd)) return count;
			item = item.parent();
		}
	}
	
	public static EyeTable getTable(String tableId, Document doc) {
		EyeTable accum = new EyeTable();
		Element table = doc.getElementById(tableId);
		if ( table == null) {
			throw new UserException(tableId  +" not found\n\n" + doc, false);
		}
		// select finds rows at any depth, so rows of nested tables are included too.
		Elements rows = table.select("tr");
		for (Element rowElem: rows) {
			ArrayList<String> row = new ArrayList();
			Elements tds = rowElem.select("th, td");
			for (Element td: tds) {
				String content = td.text().trim();
				if ( StringUtil.hasContent(content)) {
					row.add(content);
				} else {
					row.add(null);
				}
			}
			// The first row supplies the column names and must have no blank cells. Every later
			// row is data, with blank cells stored as null.
			if ( accum.getColumnNames().size() == 0) {
				
				for (String label: row) {
					assert label != null;
					accum.addColumn(label, EyeType.String);
				}
			} else {
			
				accum.addRow(row.toArray());
			}
		}
		return accum;
	}

	/**
	 * Parse the source as html and return it as a pretty printed document
	 * @param source
	 * @return
	 */
	public static String toPrettyString(String source) {

		return Jsoup.parse(source)
				.toString();
	}
	/**
	 * Parse the html and return only its text content
	 * @param html
	 * @return
	 */
	public static String toText(String html) {

		return Jsoup.parse(html)
				.text();
	}
}
