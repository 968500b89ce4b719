package eye.page.stock;

import eye.util.StringUtil;
import eye.vodel.term.PageSummaryVodel;

/**
 * Title and description of a page that filters stocks.
 */
public class FilterSummaryVodel extends PageSummaryVodel {

	/**
	 * @param defaultDescription the description a new record starts with
	 */
	public FilterSummaryVodel(String name, String defaultDescription) {
		super(name);
		if (defaultDescription != null) {
			description.setValue(defaultDescription, false);
		}
	}

	/** the title and description as html, used in reports */
	public String getHtmlOverview() {
		StringBuilder accum = new StringBuilder();
		String label = labelBox.getValue();
		if (StringUtil.hasContent(label)) {
			accum.append("<h2>").append(label).append("</h2>");
		}
		String desc = description.getValue();
		if (StringUtil.hasContent(desc)) {
			accum.append(desc.replaceAll("(?i)</?html>", ""));
		}
		return accum.toString();
	}
}
