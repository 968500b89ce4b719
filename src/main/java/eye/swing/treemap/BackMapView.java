/*
 * Shows backtested positions as a treemap where each leaf carries a start and end date, trade
 * types and a return score, read through fields that setUpField captures by column name. Tooltips
 * and info tables format the date range and score. The single-node form also adds a benchmark
 * return over the same window, taken from the page's backtest chart. On a portfolio page,
 * createTreeMap also finds the share and start/end type columns and points the shared label
 * renderer at this view; clear detaches it again. The pie, table, bar and scatter slaves are built
 * on the first refresh and only refreshed after that.
 */
package eye.swing.treemap;

import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.range.CategoryRange;
import com.jidesoft.treemap.AbstractTreeMapNode;
import com.jidesoft.treemap.TreeMapField;
import com.jidesoft.treemap.TreeMapSettings;

import eye.page.folio.PortfolioPage;
import eye.page.stock.BackMapVodel;
import eye.page.stock.FilterPage;
import eye.page.stock.NavService;
import eye.page.stock.StockPickPage;
import eye.page.stock.WatchPickPage;
import eye.service.stock.PosType;
import eye.service.stock.SimPosUtil;
import eye.swing.ColorService;
import eye.swing.Styles;
import eye.swing.common.table.RowFilterTable;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;
import eye.util.EyeMap;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.vodel.common.graph.TimeChartVodel;
import eye.vodel.page.Env;

import java.awt.Color;
import java.util.Date;

import javax.swing.JLabel;

public class BackMapView extends TickerMapView<BackMapVodel> {

	/**
	 * Assigned by setUpField as columns are registered. The date fields hold Long values that are
	 * passed straight to new Date, so they are epoch milliseconds.
	 */
	public TreeMapField startDateCol, endDateCol, endTradeType, startTradeType;
	/**
	 * Raw column indexes into source table rows, filled only when the page is a PortfolioPage;
	 * otherwise they stay 0 and are only read on the portfolio path.
	 */
	public int numSharesCol, endTypeCol, startTypeCol;
	private boolean isPortfolio;
	private JLabel positionRangeLabel;

	/**
	 * pieOverview is set by createSlaves, which refreshSlaves runs on its first call, so this
	 * becomes true after the first refresh.
	 */
	public boolean areSlavesReady() {
		return pieOverview != null;
	}

	@Override
	public void checkOnSwitch() {
		// Data is refetched and the range label rewritten only when the vodel reports that the
		// time window needs adjusting.
		if (vodel.checkForTimeAdjust()) {
			vodel.updateData();
			updatePositionRange();
		}
	}

	@Override
	public void clear() {
		super.clear();
		// The renderer is a shared singleton that createTreeMap points at this view on portfolio
		// pages; resetting it drops that reference.
		PortfolioLabelRenderer.get().setView(null);
	}

	@Override
	public void createInfoTable(AbstractTreeMapNode myNode, boolean cat, StringBuilder buff) {
		boolean rowColorToggle = true;
		buff.append(" ");
		// Category nodes show the aggregated average return, while leaves show their own date
		// range and exact score.
		if (cat) {
			buff.append("<b>Average return is " + getColoredScore(getAggregateValue(myNode, score)));
		} else {
			Number scoreVal = (Number) score.getValue(myNode);
			double myScore = scoreVal.doubleValue();
			Long start = (Long) startDateCol.getValue(myNode);
			Long end = (Long) endDateCol.getValue(myNode);
			buff.append(DateUtil.format(start, end));
			buff.append(": <b>" + ObjectUtil.format(myScore) + "%</b>");
			emitExtra(myNode, buff);
		}

		emitPlotTable(myNode, cat, buff, rowColorToggle);
	}

	@Override
	public void createInfoTable(Object myNode, StringBuilder buff) {
		// Unboxing casts, so a node missing any of these values throws a NullPointerException.
		double score = (Double) getValue(myNode, this.score);
		long startDate = (Long) getValue(myNode, startDateCol);
		long endDate = (Long) getValue(myNode, endDateCol);
		buff.append(DateUtil.format(startDate, endDate));
		buff.append("<b>: " + getColoredScore(score));

		FilterPage page = (FilterPage) Env.getPage();
		TimeChartVodel chart = page.backtest.chart;
		// The benchmark's return over exactly the position's holding window gives a like-for-like
		// comparison, colored the same way as the score.
		double bench = chart.getSource().getRangeFor(chart.getBenchmarkIndex(), new Date(startDate), new Date(endDate));
		emitPlotTable(myNode, buff, chart.getBenchmarkColumn(), getColoredScore(bench));

		if (isPending(myNode))
			buff.append("<br>*Results are estimates only, will be updated once the data is available");
	}

	@Override
	public String getMarketCapText() {
		return "Market Cap when bought";
	}

	public Object[] getRowById(int rowId) {
		return getSource().getTable().getRowById(rowId);
	}

	@Override
	public void gotoPick() {
		FilterPage current = (FilterPage) Env.getPage();
		StockPickPage next;
		// From a portfolio, the pick page opens on the selected position's dates. Otherwise a
		// WatchPickPage copies the current watchlist and trading model. Both paths then receive
		// the selected ticker.
		if (current instanceof PortfolioPage) {
			next = new StockPickPage();
			EyeMap<Object> value = vodel.getValue();
			long startDate = (Long) getValue(value, startDateCol);
			long endDate = (Long) getValue(value, endDateCol);
			next.initEndDate = new Date(endDate);
			next.initStartDate = new Date(startDate);
		} else {
			WatchPickPage page = new WatchPickPage();
			page.setTicker(vodel.getSelectedTickerId());
			page.watchlist.copyFrom(current);
			page.tradingModel.copyFrom(current.getTradingModel());
			next = page;
		}
		next.setTicker(vodel.getSelectedTickerId());
		NavService.get().goForward(next);
	}

	public void updatePositionRange() {
		FilterPage page = (FilterPage) Env.getPage();
		String format = page.backtest.emitPositionRange();
		positionRangeLabel.setText(format);
	}

	@Override
	protected ResultPopup createPopup() {
		return new BackMapPopup(this);
	}

	@Override
	protected void createSlaves() {
		pieOverview = new BackPieChartSlave(this, getLabelPrefix() + "Breakdown");

		slaveTable = createTableSlave();
		barSlave = new BackBarChartSlave(this);
		slaveScatter = new BackScatterChartSlave(this);
	}

	@Override
	protected void createTreeMap(EyeTableModel source) {
		assert getSource().getTable() instanceof RowFilterTable;
		super.createTreeMap(source);

		// Cached here because emitTooltipTitle branches on it, so tooltips depend on createTreeMap
		// having already run.
		isPortfolio = Env.getPage() instanceof PortfolioPage;

		if (isPortfolio) {
			numSharesCol = source.findColumn("Shares");
			endTypeCol = source.findColumn("End_Type");
			startTypeCol = source.findColumn("Start_Type");

			PortfolioLabelRenderer.get().setView(this);
			treeMap.getView().setLabelRenderer(PortfolioLabelRenderer.get());
		}
	}

	@Override
	protected void customizeTreeHeader(MigPanel treeHeader) {
		positionRangeLabel = new JLabel();
		positionRangeLabel.setFont(eye.swing.Styles.Fonts.small);
		// Replaces whatever the shared header held with the range label alone; updatePositionRange
		// needs this label to exist first.
		sharedContent.removeAll();
		sharedContent.add(positionRangeLabel);
	}

	protected String emitColoredModifier(double shares, String startType, String endType, int size) {
		// The position type comes from the start type, end type and share count, and sets both the
		// prefix text and its color.
		PosType type = SimPosUtil.getType(startType, endType, shares);
		String prefix = type.getLabel();
		Color prefixColor = ColorService.Label.getSimPosColor(type);
		return Styles.Fonts.emitHtml(size, prefix, ColorService.getHTML(prefixColor));
	}

	protected void emitExtra(AbstractTreeMapNode myNode, StringBuilder buff) {}

	@Override
	protected String emitTooltipTitle(AbstractTreeMapNode myNode) {
		if (!isPortfolio) {
			return super.emitTooltipTitle(myNode);
		}

		if (myNode instanceof TickerLeaf) {
			TickerLeaf leaf = (TickerLeaf) myNode;
			// The leaf's rowId indexes back into the source table; the shares cell must be a
			// Double or the cast fails.
			Object[] row = getSource().getTable().getRowById(leaf.rowId);
			double shares = (Double) row[numSharesCol];
			String result = emitColoredModifier(shares, (String) row[startTypeCol], (String) row[endTypeCol], 16);
			result += " " + super.emitTooltipTitle(myNode);
			return result;
		} else {
			return super.emitTooltipTitle(myNode);
		}

	}

	@Override
	protected String getLabelPrefix() {
		return "Positions ";
	}

	@Override
	protected void maybeShowResults() {
	}

	@Override
	protected void refreshSlaves() {

		if (pieOverview == null) {
			createSlaves();
		} else {
			pieOverview.onMapRefresh();
			slaveTable.onMapRefresh();
			barSlave.onMapRefresh();
			slaveScatter.onMapRefresh();
		}
	}

	@Override
	protected void setUpField(TreeMapSettings settings, String column, TreeMapField field) {
		// Interned so that the == comparisons against string literals below match equal strings.
		column = column.intern();
		if (column.equals("Start_Date")) {
			startDateCol = field;
			allDataFields.add(startDateCol);
		} else if (column.equals("End_Date")) {
			endDateCol = field;
			allDataFields.add(endDateCol);
		} else if (column == "Trading_Days") {
			plotFields.add(field);
			allDataFields.add(field);
		} else if (column == "Start_Trade_Type") {
			// The trade type fields are stored but not added to allDataFields; only isPending
			// reads them.
			startTradeType = field;
		} else if (column == "End_Trade_Type") {
			endTradeType = field;
		} else {
			super.setUpField(settings, column, field);
		}

	}

	private boolean isPending(Object myNode) {
		String start = (String) getValue(myNode, startTradeType);
		String end = (String) getValue(myNode, endTradeType);
		// A position is flagged as an estimate when either its opening or closing trade type
		// contains "pending".
		return StringUtil.safeContains(start, "pending") || StringUtil.safeContains(end, "pending");
	}

	/**
	 * Do not show benchmark
	 */
	private static final class BackBarChartSlave extends BarChartSlave {
		private BackBarChartSlave(TickerMapView view) {
			super(view);
		}

		@Override
		public String getReturnLabel() {
			return "Position Returns";
		}

		/**
		 * Left empty so position charts have no SPY bar and begin with the "average" bar.
		 */
		@Override
		protected void addBenchmarkBar(DefaultChartModel barModel, CategoryRange<String> cats) {
		}
	}

	private static final class BackScatterChartSlave extends ScatterChartSlave {
		private BackScatterChartSlave(TickerMapView view) {
			super(view);
		}

		@Override
		public String getReturnLabel() {
			return "Position Returns";
		}

	}
}
