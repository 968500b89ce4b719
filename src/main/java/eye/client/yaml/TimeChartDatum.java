/*
 * Fills a TimeChartVodel from a server EyeTable; save is empty, so data only flows into the chart.
 * The table is initialised, with a relative graph's raw data if one is present. Each non-empty
 * table under indicators then becomes a TimeIndicator whose TimeOffsetTableModel is anchored at
 * the table's startDate. Columns outside the price list are enabled, the table is attached, and
 * the chart's current range is reapplied to the new source.
 */
package eye.client.yaml;

import eye.swing.ColorService;
import eye.transfer.EyeData;
import eye.transfer.EyeTable;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.vodel.common.graph.TimeChartVodel;
import eye.vodel.common.graph.TimeIndicator;
import eye.vodel.term.TermVodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdesktop.swingx.color.ColorUtil;

/**
 * Loads a time chart and its indicators from an EyeTable.
 */
public class TimeChartDatum extends WidgetDatum<TimeChartVodel, EyeTable> {

	private static final String DESCRIPTION = "description";
	public static String INDICATORS = "indicators";
	public static String COLUMN = "column";
	public static ArrayList<String> dataColumns = new ArrayList<>();

	@Override
	protected void save(TimeChartVodel vodel, EyeData parent) {

	}

	@Override
	public void load(TimeChartVodel vodel, EyeTable lineData) {
		// The shared static list is reset on each load; it names the plain price columns left out
		// of the enabled set.
		dataColumns = (ArrayList<String>) ListUtil.create("date", "Open", "High", "Low", "Close", "Volume");
		assert lineData.getColumnDescription(0)!=null: "Not column descriptions, keys are "+lineData.getKeys();
		EyeTable relative = (EyeTable) lineData.get("relativeGraph");
		if (relative != null) {
			// use the relative graph's data when present
			lineData.rawData = relative.rawData;

		}
		// init runs after the raw data swap so the table is built from the relative graph's rows.
		lineData.init();
		vodel.indicators.clear();
		List<EyeTable> indis = (List<EyeTable>) lineData.get(INDICATORS);
		Date start = lineData.requireDate("startDate");
		if (indis != null) {

			for (EyeTable table : indis) {

				TimeIndicator indicator = new TimeIndicator();

				table.init();
				// Indicator tables with no rows are skipped and add nothing to the chart.
				if (table.getRowCount() == 0) {
					continue;
				}
				TimeOffsetTableModel tableModel = new TimeOffsetTableModel(table);
				tableModel.setStartDate(start);
				indicator.source = tableModel;
				indicator.column = (String) table.get(COLUMN);
				indicator.description = (String) table.get(DESCRIPTION);
				// An alpha of 20 out of 255 makes each indicator color mostly transparent.
				indicator.color = ColorUtil.setAlpha(ColorService.graphIndicators.next(indis), 20);
				indicator.label = TermVodel.getLabel((String) table.get("label"));
				vodel.indicators.add(indicator);

			}
		}
		// enable only the columns that are not plain price data
		ArrayList<Integer> columns = new ArrayList<Integer>();
		// For example, columns date, Close and rsi enable only the index of rsi.
		for (String colName : lineData.getColumnNames()) {
			if (!dataColumns.contains(colName)) {
				columns.add(lineData.findColumn(colName));
			}
		}
		vodel.setColumns(columns);

		vodel.setTable(lineData);

		// reapply the current range to the new source
		Date startRange = vodel.range.low.getValue();
		Date endRange=vodel.range.high.getValue();
		vodel.getSource().setRange(startRange, endRange, true);
		assert vodel.getSource().getTable().getColumnDescription(0)!=null;
		
		Log.config(() -> "Does " + vodel + " need to be refreshed here?", "chart");
	}

}
