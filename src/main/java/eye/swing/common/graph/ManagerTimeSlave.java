/*
 * Tabulates the monthly return of each shown scaled column of a backtest chart. update walks the
 * vodel's date range month by month. For each month it narrows a second TimeTableModel over the
 * same table and takes each column's last value, formatted as a percent, as that month's return.
 */
package eye.swing.common.graph;

import eye.client.yaml.TimeTableModel;
import eye.page.stock.BackChartView;
import eye.swing.widget.EyeBorderPanel;
import eye.util.NumberUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * For money managers: the monthly returns of each line of a backtest chart, one row per month.
 */
public class ManagerTimeSlave extends TimeChartSlave {
	private final SimpleDateFormat monthFormat = new SimpleDateFormat("MMM yyyy");

	public ManagerTimeSlave(BackChartView view) {
		super(view, "Monthly Returns", "table.png");
	}

	@Override
	protected String getSlaveToolTip() {
		return "<HTML>Monthly returns of each line, as reported to clients";
	}

	@Override
	protected void init() {
		content = new EyeBorderPanel();
		add(content);
	}

	@Override
	protected void update() {
		content.removeAll();
		TimeTableModel model = getModel();
		// A separate model over the same table, so narrowing it month by month leaves the chart's
		// own model's range alone.
		TimeTableModel month = new TimeTableModel(model.getTable());
		List<Integer> cols = new ArrayList<>();
		List<String> header = new ArrayList<>();
		header.add("Month");
		// Column 0 is the date, so the scan starts at 1.
		for (int col = 1; col < model.getColumnCount(); col++) {
			if (model.isScaled(col) && !getVodel().isHiddenColumn(col)) {
				cols.add(col);
				header.add(model.getColumnLabel(col));
			}
		}
		DefaultTableModel table = new DefaultTableModel(header.toArray(), 0);
		Date end = getVodel().range.getEndDate();
		Calendar cal = Calendar.getInstance();
		cal.setTime(getVodel().range.getBeginDate());
		// Months start on the 1st. Example: range Jan 10 to Mar 15 gives Jan 1–Feb 1, Feb 1–Mar 1
		// and Mar 1–Mar 15.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		while (cal.getTime().before(end)) {
			Date begin = cal.getTime();
			cal.add(Calendar.MONTH, 1);
			// The last month is cut at the range end.
			Date monthEnd = cal.getTime().after(end) ? end : cal.getTime();
			month.setRange(begin, monthEnd, true);
			// A month with fewer than two rows has no change to report, so it gets no row.
			if (month.getRowCount() < 2) {
				continue;
			}
			Object[] row = new Object[cols.size() + 1];
			row[0] = monthFormat.format(begin);
			for (int i = 0; i < cols.size(); i++) {
				row[i + 1] = NumberUtil.formatAsPercent(month.getLastValue(cols.get(i)));
			}
			table.addRow(row);
		}
		JTable grid = new JTable(table);
		grid.setEnabled(false);
		content.add(new JScrollPane(grid));
		content.refresh();
	}
}
