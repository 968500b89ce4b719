/*
 * Collects named values and top-level tables into a lookup map while building a text listing of
 * their placeholders, then renders an HTML template fetched from a URL by substituting the values
 * the template references. After substitution, any text still containing "${" either has its
 * enclosing eq-report-optional element removed or is reported as unresolved. The report type must
 * be set before init and generateReport, because it selects the export folder and the system key
 * that stores the last template URL.
 */
package eye.service.stock.report;

import eye.service.ConnectionService;
import eye.transfer.FetchService;
import eye.util.DateUtil;
import eye.util.FileUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.vodel.service.RenderingService;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import org.apache.commons.text.StringSubstitutor;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Base class for publishing reports - used for both Backtest reporting
 * and Screener reporting.
 */
public class EyePublisher {

	public enum ReportType {
		Backtest, Screener;
	}

	public static final String SCREENER_LAST_KEY = "last-used-screener-type";
	public static final String BACKTEST_LAST_KEY = "last-used-backtest-type";
	
	protected ReportType reportType;

	
	/**
	 * lookup holds every emitted value; used gets the subset named by a template, and nothing here
	 * clears it between generateReport calls.
	 */
	protected HashMap<String, String> lookup = new HashMap<>();
	protected HashMap<String, String> used = new HashMap<>();
	protected File exportDir;
	protected String templateUrl;
	/**
	 * Human-readable placeholder listing, one padded ${name} per line followed by a preview of its
	 * value.
	 */
	protected StringBuilder accum = new StringBuilder();

	/**
	 * Each table in the given html whose id starts with "table-" gets a replacement string - these are 
	 * of the form ${table-X} - these are top level replacements.
	 */
	public void addTablesToMapping(String html, StringBuilder accum,
			HashMap<String, String> mapping) {
		Document doc = Jsoup.parse(html);
		doc.select("table").forEach(table -> {
			String tableId = table.attr("id");
			// A table with id "table-summary" becomes the value of ${table-summary}; outerHtml
			// keeps the table element itself, not just its rows.
			if (tableId != null && !tableId.isEmpty() && tableId.startsWith("table-")) {
				mapping.put(tableId, table.outerHtml());
				accum.append(StringUtil.rightPad("\n\t${" + tableId + "}", 30) + ".eq-table");
			}
		});
	}
	
	public String generateReport() {
		assert templateUrl != null : "URL must be set before generating report";
		String template = FetchService.get().get(templateUrl);
		if (reportType == ReportType.Backtest)
			this.setSystemKey(BACKTEST_LAST_KEY, templateUrl);
		else if (reportType == ReportType.Screener)
			this.setSystemKey(SCREENER_LAST_KEY, templateUrl);
		else
			throw new IllegalArgumentException("Unknown report type: " + reportType);

		// placeholders standing alone in a paragraph are rewrapped in a div
		template = template.replaceAll("[<][p][>] *([$][^<]+) *[<][/]p[>]",
				"<div>$1</div>");
		// Only keys that appear literally as ${key} are copied into used.
		for (String s : lookup.keySet())
			if (template.contains("${" + s + "}"))
				used.put(s, lookup.get(s));

		StringSubstitutor substitutor = new StringSubstitutor(used);
		String replacedText = substitutor.replace(template);

		Document doc = Jsoup.parse(replacedText);
		// Selects elements whose own text still holds "${", which the substitutor leaves in place
		// when no value is known.
		Elements es = doc.select("*:containsOwn(${)");
		for (Element e : es){
			// Walks from the element up through its ancestors; the nearest eq-report-optional
			// ancestor, or the element itself, is removed, otherwise reaching body reports the
			// leftover text.
			for (Element parent = e; parent != null; parent = parent.parent()){
				if (parent.hasClass("eq-report-optional")){
					parent.remove();
					break;
				}if (parent.tagName().equals("body")){
					RenderingService.get().report("You have unresolved variables in your report: " + e.text() + ". Please fix the template at " + templateUrl);
					break;
				}				
			}
		}
		
		return doc.html();
	}

	public String getDefaultDir(){
		return exportDir.getPath();
	}
	
	public void init(String section) {
		assert reportType != null : "Report type must be set before init() is called";
		// The project name is taken from section by StringUtil.substring at ":", so the export
		// path is home, then the fixed folder, then the lower-cased type, then the file-safe
		// project name.
		String projectName = StringUtil.substring(section, ":", null);
		exportDir = new File(FileUtil.getHome().getAbsolutePath()
				+ File.separator + "MarketStudio" + File.separator +  reportType.name().toLowerCase() + File.separator
				+ StringUtil.toFileName(projectName));

	}

	public void setLogLevel(Level level) {
		Log.setLevel("report", level);
	}
	
	protected void config(Callable<String> s) {
		Log.config(s, "report");
	}

	protected void emitGlobal(String global, Date date) {
		// A null date is emitted as an empty string.
		emitGlobal(global, date == null ? "" : DateUtil.displayFormat
				.format(date));
	}

	protected void emitGlobal(String global, String val) {
		lookup.put(global, val);
		// Truncation to 50 characters applies only to the listing; lookup keeps the full value.
		accum.append("\n" + getWrapped(global) + "\t" + StringUtil.cutOff(val, 50));
	}

	protected void emitSection(String section, String extra) {
		accum.append("\n\n<!--------------" + section + "---------------->");
		if (extra != null)
			accum.append("\n<!--" + extra + "-->");
	}

	protected String getDefaultUrl(){
		// The default is the template URL saved by the last generateReport of this type, falling
		// back to a fixed URL per type.
		if (reportType == ReportType.Backtest){
			String lastUsed = getSystemKey(BACKTEST_LAST_KEY);
			return lastUsed != null ? lastUsed : "https://www.marketstudio.example/report/backtest";
		}else if (reportType == ReportType.Screener){
			String lastUsed = getSystemKey(SCREENER_LAST_KEY);
			return lastUsed != null ? lastUsed : "https://www.marketstudio.example/report/screener";
		}else
			throw new IllegalArgumentException("Unknown report type: " + reportType);

	}
	protected String getSystemKey(String key){
		return ConnectionService.get().getSystemKey(key);
	}
	
	protected String getWrapped(String s) {
		// Padding to 30 characters keeps the listing's value column aligned.
		return StringUtil.rightPad("${" + s + "}", 30);
	}

	protected void setSystemKey(String key, String value){
		ConnectionService.get().setSystemKey(key, value);
	}	
}
