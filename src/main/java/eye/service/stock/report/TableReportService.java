package eye.service.stock.report;

import eye.client.service.stock.TickerTableModel;
import eye.client.yaml.TimeTableModel;
import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.swing.Sizes;
import eye.transfer.EyeTable;
import eye.util.DateUtil;
import eye.util.ObjectUtil;

import java.util.Date;

import org.apache.commons.text.StringEscapeUtils;

/**
 * The written report of a backtest chart: returns, alpha and beta against the
 * benchmark, month by month results and how the positions fared. The stories
 * of the last report stay available (the batch capture reads them).
 */
public class TableReportService extends EyeService {

	public DailyStory returnSeries;
	public TimeReportSummaryStory timeReportSummaryStory;
	public TickerSummaryStory tickerSummaryStory;

	public TableReportService() {
		setGlobalService(true);
	}

	public static TableReportService get() {
		return ServiceUtil.requireService(TableReportService.class);
	}

	public String createBacktestHighlightTimeReport(TimeTableModel chart, TickerTableModel positions, String label) {
		StringBuilder html = new StringBuilder(Sizes.getScaledHTMLHeader());
		// The label is escaped because it is plain text placed in HTML.
		html.append("<h2>").append(StringEscapeUtils.escapeHtml4(label)).append("</h2><p>")
				.append(DateUtil.format(new Date(chart.getFirstDate()), new Date(chart.getLastDate()))).append("</p>");

		AbsoluteDailyStory absolute = new AbsoluteDailyStory();
		EyeTable summary = absolute.report(chart);
		// Cleared first so a chart without scores does not leave the series of the previous report
		// behind.
		returnSeries = null;
		if (absolute.scores.length > 0) {
			returnSeries = new DailyStory(absolute);
			returnSeries.appendReport(chart, summary);
		}
		appendTable(html, summary);

		timeReportSummaryStory = new TimeReportSummaryStory();
		appendTable(html, timeReportSummaryStory.report(chart));

		// Without positions there is no ticker summary, and the story from any earlier report is
		// dropped.
		tickerSummaryStory = positions == null ? null
				: new TickerSummaryStory(chart, positions, absolute.benchmarkCol);
		return html.toString();
	}

	@Override
	protected void init() {
	}

	private void appendTable(StringBuilder html, EyeTable table) {
		// A story that produced no columns adds nothing, not even an empty table.
		if (table.getColumnCount() == 0) {
			return;
		}
		html.append("<table border=0 cellspacing=2><tr>");
		for (String name : table.getColumnNames()) {
			html.append("<th>").append(name).append("</th>");
		}
		html.append("</tr>");
		for (int row = 0; row < table.getRowCount(); row++) {
			html.append("<tr>");
			for (int col = 0; col < table.getColumnCount(); col++) {
				Object value = table.getValueAt(row, col);
				// Null cells become empty cells rather than the text "null".
				html.append("<td>").append(value == null ? "" : ObjectUtil.format(value)).append("</td>");
			}
			html.append("</tr>");
		}
		html.append("</table>");
	}
}
