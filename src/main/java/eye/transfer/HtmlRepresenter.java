package eye.transfer;

import eye.EyeConstants;
import eye.NameInfo;
import eye.data.stock.StockData;
import eye.service.ServiceEnv;
import eye.service.stock.TickerService;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.util.FileUtil;
import eye.util.JSoupUtil;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;

import java.io.File;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * a thin wrapper around JSoup to help make tables html
 */
public class HtmlRepresenter {
	/**
	 * String.replace in toHtml swaps every occurrence of this token, so the text must not appear
	 * anywhere else in the document.
	 */
	private static final String CSS_TOKEN = "THIS_IS_REPLACED_BY_REAL_CSS";
	
	/**Helps debug the final html*/
	public static boolean DEBUG;
	
	// mutable
	EyeTable source;		
	
	/**
	 * formatCell calls this for every data cell, so assigning another formatter, such as
	 * TickerFormatter, affects every later append.
	 */
	public EyeTableFormatter formatter= new EyeTableFormatter();
	
	private final Document doc;
	/**
	 * When true, createCss passes the 14px base font size through Sizes.scale.
	 */
	private boolean addScale; 

	// Element to which table data is being written., initially to body
	private Element target; 
	
	public HtmlRepresenter(){
		// Loads the resource "default.story.html" as the starting document.
		this("default", defaultAddScale());
	}
	
	/*
	 * Adds a style placeholder to the head, replaced by the real css in toHtml
	 */
	public HtmlRepresenter(Document doc, boolean addScale){
		this.doc = doc; 
		this.addScale= addScale;
		Element style = elem("style");
		style.html(CSS_TOKEN);
		doc.head().appendChild(style);
		// Later appends go to the body unless setTarget redirects them.
		target = doc.body();
	}
	
	public HtmlRepresenter(String resource){
		this(resource, defaultAddScale());
	}
	
	public HtmlRepresenter(String resource, boolean addScale){
		// The suffix is added to the resource name, so "default" is parsed from
		// "default.story.html".
		this(Jsoup.parse(StockData.getResource(resource + ".story.html")), addScale);
	}
	

	private static boolean defaultAddScale(){
		// Font scaling is on only when the service environment reports that the UI is running.
		return ServiceEnv.get().isRunningUI();
	}
	
	public void append(CharSequence html){
		// The string is parsed as HTML, and the resulting nodes become children of the current
		// target.
		target.append(html.toString());
	}

	/*
	 * To append the given subtree at the position of the `id`
	 */
	public void append(Element child, String id){
		// A null id appends at the target. Otherwise the id must exist: with assertions off, an
		// unknown id leaves e null and appendChild throws a NullPointerException.
		if ( id == null) {
			target.appendChild(child);
		} else {
			Element e = doc.getElementById(id);
			assert e != null : id + " should be in " + doc;
			e.appendChild(child);
		}
	}
	
	public Element append(EyeTable source){
		return append(source, (String)null);
	}

	public Element append(EyeTable source, Element wrapper){
		this.source = source;		
		Element table = elem("table");
		table.addClass("zebra");
		table.addClass("eq-table");
		// An id attribute is set only for a non-empty name; for example, the name "growth" gives
		// the id "table-growth".
		if (source.getName() != null && !source.getName().isEmpty()) {
			table.attr("id", "table-" + source.getName());
		}

		wrapper.addClass("data-table");
		
		wrapper.appendChild(table);
		
		// The header row and all data rows share this single tbody.
		Element body = table.appendElement("tbody");
		
		Element headerRow = body.appendElement("tr");
		for (int colIdx=0;colIdx<source.getColumnCount();colIdx++) {							
			String name = source.getColumnNames().get(colIdx);
			String handle = getHtmlHandle(source, colIdx);
			// Handle and tooltip text are joined in as raw HTML without escaping, then parsed by
			// row.append.
			String elemText = "<th class=tooltip>" + handle;

			String tooltipText = source.getColumnDescription(name);
			if (StringUtil.hasContent(tooltipText)) {
				elemText+="<span class=tooltiptext>" + tooltipText + "</span>";
			}
			elemText+="</th>";
			headerRow.append(elemText);
		}
						
		for (int rowIndex=0; rowIndex < source.getRowCount(); rowIndex++) {
			Element row = body.appendElement("tr");

			// If the first cell holds a string containing title='...', the quoted text becomes the
			// row's title attribute. For example, "<a title='Apple'>AAPL</a>" gives the row the
			// title "Apple". With no closing quote, end is -1 and no title is set.
			Object maybeTitle = source.getValueAt(rowIndex, 0);
			if (maybeTitle instanceof String && ((String) maybeTitle).contains("title='")) {
				String title = (String)maybeTitle;
				int start = title.indexOf("title='") + "title='".length();
				int end = title.indexOf("'", start);
				if (end >= 0) {
					row.attr("title", title.substring(start, end));
				}
			}
			for (int colIndex=0;colIndex<source.getColumnCount();colIndex++) {
				String value = formatCell(source, rowIndex, colIndex);
				row.append(value);
			}
		}
		return table;
	}

	public Element append(EyeTable source, String id){
		this.source= source;
		Element table = elem("table");
		table.addClass("zebra");
		Element wrapper;
		// The wrapper is the element with this id. If the id is null, or unknown with assertions
		// off, a new div is appended to the target.
		if (id != null){
			wrapper= doc.getElementById(id);
			if (wrapper == null) {
				assert false : id + " should be a known id";
				wrapper = doc.createElement("div");
				target.appendChild(wrapper);
			}
		} else {
			wrapper= doc.createElement("div");
			target.appendChild(wrapper);
		}
		// The source name becomes the id, so the table id is "table-" plus the id; a null id
		// leaves the table without an id attribute.
		source.setName(id);
		return append(source, wrapper);
	}
	
	public void append(String html, String id){
		// JSoup returns null for an unknown id, so the append then throws a NullPointerException.
		Element tag= doc.getElementById(id);
		tag.append(html);
	}
	
	public void appendAsKeyValueSet(String id, EyeTable ...sources){
		// The header label defaults to a non-breaking space, and the value label to empty text.
		appendAsKeyValueSet(id, "&nbsp;", "", sources);
	}

	public void appendAsKeyValueSet(String id, String headerLabel, String valueLabel, EyeTable ...sources){
		// All sources go into one table, which is placed at the element with the id, or at the
		// target when the id is null.
		Element formatted = formatAsKeyValueMap(headerLabel, valueLabel, sources);
		append(formatted, id);
	}

	public void appendAsTwoColumnKeyValueSet(String id, EyeTable source){
		Element formatted = formatAsTwoColumnKeyValueMap(source);
		append(formatted, id);
	}
	
	public Element elem(String tagName){
		return doc.createElement(tagName);
	}
	
	public Element elem(String tagName, String className){
		Element elem= elem(tagName);
		elem.attr("class", className);		
		return elem;
	}
	
	public Document getDoc() {
		return this.doc;
	}
	
	/*
	 * Returns the pretty label for the column
	 */
	public String getHtmlHandle(EyeTable table, int colIdx){
		// An explicit label wins. Otherwise the column name is reduced to text and mapped through
		// NameInfo.getLabel. Results shorter than 10 characters are wrapped in nobr so the header
		// does not break across lines.
		String label= table.getLabel(colIdx);		
		if (label != null){
			return label;
		}
		
		String name= table.getName(colIdx);
		
		String result= JSoupUtil.toText(name);

		result= NameInfo.getLabel(result);
		if (result.length() < 10){
			result= "<nobr>" + result + " </nobr>";
		}
		return result;
	}
	
	public void h1(String text){
		target.append("<h2>" + text + "</h2>");
	}

	public void h2(String text){
		target.append("<h2>" + text + "</h2>");
	}
	
	
	/*
	 * Inserts the table wrapped in a div with the given style
	 */
	public Element insert(EyeTable source, int index, String style) {
		// The div is inserted at the given child index of the target and then filled by
		// append(source, wrapper). This skips the id lookup, so the source name is left as it is.
		Element e = doc.createElement("div");
		e.attr("style", style);
		
		target.insertChildren(index, ListUtil.create(e));
		
		return append(source, e);
	}
	
	/**
	 * The prefix can either by a tag, probably <pre> or some other single html tag.
	 * If the content contains multiple tags, wrap it in a div tag or other catchall.
	 *  
	 */
	public void insert(String prefix) {
		// The prefix is parsed as the div's inner HTML, and the div becomes the target's first
		// child.
		Element e = doc.createElement("div");
		e.html(prefix);
		target.insertChildren(0, e);
	}
	
	public void setTarget(Element target){
		this.target= target;	
	}
		
	
	/*
	 * Adds the real css to the head and returns the document
	 */
	public Document toDoc() {
		// The CSS goes into a new style element after the placeholder one; the placeholder token
		// stays in the returned Document.
		Element style = elem("style");
		style.html(createCss(addScale));				
		doc.head().appendChild(style);					
		if (DEBUG) {
			// In debug mode the HTML is saved as temp.html under the eq directory, and its path is
			// logged.
			File file= new File(EyeConstants.getEqDir() + "./temp.html");
			FileUtil.save(file, doc.html());
			Log.warning("Saved temporary html in " + file.getAbsolutePath());
		}		
		return doc;
	}
	
	
	/**
	 * Converts this representation to html, replacing the css placeholder with the real css.
	 */
	public String toHtml(){
		String output= doc.toString();		
		 
		// The replacement works on the serialized string, not the DOM, so the document keeps its
		// placeholder and repeated calls give the same result.
		output = output.replace(CSS_TOKEN, createCss(addScale));
		
		if (DEBUG) {
			File file= new File(EyeConstants.getEqDir() + "./temp.html");
			FileUtil.save(file, output);
			Log.warning("Saved temporary html in " + file.getAbsolutePath());
		}
		return output;
	}


	protected String createCss(boolean addScale) {
		// The table.css resource is followed by a body rule; unscaled, that rule is
		// "body{font-size: 14px!important;overflow:visible;}".
		String css = StockData.getResource("table.css");
		int fontSize = 14;
		if (addScale) {
			fontSize = Sizes.scale(14);
		}
		String extra = "body{font-size: " + fontSize + "px!important;overflow:visible;}";
		return css + extra;
	}

	/**
	 * Writes a bold key cell with an optional tooltip, then the value from row 0. Key/value tables
	 * are read as one-row tables whose columns are the keys.
	 */
	private void addKeyValue(EyeTable keyValueTable, int colIdx, Element row) {
		String handle = getHtmlHandle(keyValueTable, colIdx);
		String elemText = "<td class=tooltip> <b>" + handle;

		String tooltipText = keyValueTable.getColumnDescription(colIdx);
		if (StringUtil.hasContent(tooltipText)) {
			elemText+="<span class=tooltiptext>" + tooltipText + "</span>";
		}
		elemText+="</b></td>";
		row.append(elemText);

		String value= formatCell(keyValueTable, 0, colIdx);
		row.append(value);
	}

	/*
	 * 
	 * handle  | value 
	 */		
	private Element formatAsKeyValueMap(String headerLabel, String valueLabel, EyeTable ...keyValueTables){		
		Element tableElem= elem("table");
		tableElem.addClass("zebra");
		
		Element tBody= tableElem.appendElement("tbody");
		Element trRow= tBody.appendElement("tr");
		
		// One header row with two th cells comes first. After it, each column of each source adds
		// a row of handle and row-0 value, with sources in the order given.
		trRow.append("<th>" + headerLabel + "</th><th>" + valueLabel + "</th>");
		
		for (EyeTable keyValueTable : keyValueTables){		
			for (int colIdx=0;colIdx<keyValueTable.getColumnCount();colIdx++) {
				
				String handle= getHtmlHandle(keyValueTable, colIdx);
				
				Element row= tBody.appendElement("tr");			
								
				String elemText = "<td class=tooltip> <b>" + handle;

				String tooltipText = keyValueTable.getColumnDescription(colIdx);
				if (StringUtil.hasContent(tooltipText)) {
					elemText+="<span class=tooltiptext>" + tooltipText + "</span>";
				}
				elemText+="</b></td>";
				row.append(elemText);
				
				String value= formatCell(keyValueTable, 0, colIdx);
				row.append(value);
			}
		}
		return tableElem;
	}	

	private Element formatAsTwoColumnKeyValueMap(EyeTable keyValueTable){		
	
		Element tableElem1= elem("table");
		tableElem1.addClass("zebra");		
		Element tBody1= tableElem1.appendElement("tbody");
		Element trRow1= tBody1.appendElement("tr");
			
		trRow1.append("<th colspan=2>&nbsp;</th>");
		
		Element tableElem2= elem("table");
		tableElem2.addClass("zebra");		
		Element tBody2= tableElem2.appendElement("tbody");
		Element trRow2= tBody2.appendElement("tr");
			
		trRow2.append("<th colspan=2>&nbsp;</th>");
				
		// Columns alternate between the two tables: the inner colIdx++ takes the next column for
		// the second table. With 5 columns, columns 0, 2 and 4 go to the first table and 1 and 3
		// to the second.
		for (int colIdx=0;colIdx<keyValueTable.getColumnCount();colIdx++) {
			Element row= tBody1.appendElement("tr");
			addKeyValue(keyValueTable, colIdx, row);
			if (colIdx < keyValueTable.getColumnCount() - 1) {
				colIdx++;
				Element row2= tBody2.appendElement("tr");
				addKeyValue(keyValueTable, colIdx, row2);				
			}
		}
		// Both tables sit side by side inside one div with the class eq-split-col.
		Element wrapper = elem("div", "eq-split-col");		
		wrapper.appendChild(tableElem1);
		wrapper.appendChild(tableElem2);
		return wrapper;
	}
	
	private String formatCell(EyeTable source, int rowIndex, int colIndex) {
		// Formatter output goes into the td unescaped, so formatters may return markup.
		return "<td>" + formatter.format(source, rowIndex, colIndex) + "</td>";
	}
	
	public static class EyeTableFormatter{

		public final String format(EyeTable source, int rowIndex, int colIndex) {
			Object obj = source.getValueAt(rowIndex, colIndex);
			// A null value yields an empty cell.
			if (obj == null){
				return "";
			}
			return formatObject(source, obj, rowIndex, colIndex);
		}		
		protected String formatObject(EyeTable source, Object obj, int rowIndex, int colIndex) {
			try {
				
				// Without column types, ObjectUtil formats the value; otherwise the column's
				// EyeType does. Any Throwable is sent to adminReport, and the cell shows "error:"
				// followed by the message.
				if (source.getColumnTypes() == null) {
					return ObjectUtil.format(obj);
				}
				EyeType type = source.getColumnTypes().get(colIndex);
				return type.format(obj);
			} catch (Throwable e){
				ServiceEnv.adminReport(e);
				return "error:" + e.getMessage();				
			}
		}		
	}
	
	/** Can be used to transform ticker ids to readable names */
	public static class TickerFormatter extends EyeTableFormatter{
		/**
		 * The ticker service is fetched once, when this formatter is constructed.
		 */
		TickerFormatterData data = new TickerFormatterData(TickerService.get());
		@Override
		public String formatObject(EyeTable source, Object obj, int rowIndex, int colIndex) {
			// Column 0 holds ticker ids. An unknown id yields "Missing ticker" followed directly
			// by the id.
			if (colIndex == 0){
				TickerService.Ticker ticker = data.tickerService.getTickerById((String)obj);
				if (ticker == null) {
					return "Missing ticker" + obj;
				}
				// The symbol is followed by the company name, styled through Styles.Fonts.s1 with
				// color #333333.
				return ticker.getSymbol() + Styles.Fonts.s1(ticker.getCompany(), "#333333");
			}
			return super.formatObject(source, obj, rowIndex, colIndex);
		}		
	}
}
