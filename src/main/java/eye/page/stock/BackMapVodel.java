/*
 * Supplies the ticker map model for a backtest, showing only positions whose held period overlaps
 * the date range of the master's chart. createModel builds a row filter over the Start_Date and
 * End_Date columns, and updateData brings that filter in line with the chart range before
 * refreshing. Sort and size settings are kept local, and the map reports itself as not primary.
 */
package eye.page.stock;

import eye.client.service.stock.TickerTableModel;
import eye.swing.common.table.RowFilterTable;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.common.graph.TimeChartVodel;

import java.util.Date;

public class BackMapVodel extends TickerMapVodel {
	private final BacktestVodel master;

	public BackMapVodel(String name, BacktestVodel master) {
		super(name, "backBadScore", "backGoodScore");
		this.master = master;

	}

	private BackMapFilter rowFilter;

	/**
	 * Returns true only when the filter window was changed, and false when the chart range or the
	 * data is not yet available. For example, with a filter end of YEAR_THREE_THOUSAND and a chart
	 * still at its data end, a differing end alone does not count as a change.
	 */
	public boolean checkForTimeAdjust() {
		TimeChartVodel chart = master.chart;
		// it is not ready if these models are not connected at date level
		if (chart.range.getBeginDate() == null || getSource() == null || getSource().getTable() == null) {
			return false;
		}
		Date begin = chart.range.getBeginDate();
		Date end = chart.range.getEndDate();
		boolean beginDifferent = rowFilter.begin !=begin.getTime();
		boolean endDifferent = rowFilter.end != end.getTime(); 
		if (endDifferent && rowFilter.end == DateUtil.YEAR_THREE_THOUSAND && chart.range.isAtDataEnd()) {
			endDifferent = false;
		}
		if (beginDifferent || endDifferent) {
			rowFilter.begin = begin.getTime();
			rowFilter.end = end.getTime();
			// At the data end, the window stays open-ended so that positions still held keep
			// showing.
			if (chart.range.isAtDataEnd()) {
				rowFilter.end = DateUtil.YEAR_THREE_THOUSAND;
			} 
			return true;
		}
		return false;

	}

	@Override
	public void configureNames() {
		sortBy.setLocal(true);
		sortByMax.setLocal(true);
		sizeCol.setLocal(true);
		sortByList.setLocal(true);
	}

	@Override
	public boolean isPrimary() {
		return false;
	}
	
	@Override
	public void updateData() {
		// The filter is synced first so the refreshed data uses the current range.
		checkForTimeAdjust();
		super.updateData();
	}
	
	@Override
	protected EyeTableModel createModel(EyeTable data) {
		rowFilter = new BackMapFilter(data);
		return new TickerTableModel(data, this, rowFilter);
	}

	public final class BackMapFilter extends RowFilterTable.RowFilter {
		public long begin;
		public long end;
		public int beginCol;
		public int endCol;
		
		public BackMapFilter(EyeTable model) {
			beginCol = model.findColumn("Start_Date");
			endCol = model.findColumn("End_Date");
		}

		@Override
		public boolean isValueFiltered(Object row[]) {
			// A begin of 0 means the window was never set, so every row passes.
			if (begin == 0) {
				return false;
			} else if ((Long)row[beginCol] <= end && (Long)row[endCol] >= begin ) {
				return false;
			} else {
				return true;
			}
		}
	}

}
