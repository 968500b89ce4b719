/*
 * Draws the backtest result chart and adds extra behaviour on top of the time chart base class.
 * Its slave helpers are a manager slave, created only for institutional users, and a Monte Carlo
 * slave, created once the page's monteTable has rows. Hovering shows a tooltip button that reloads
 * the filter results as of the hovered date. A chart-triggered update marks the chart and page out
 * of date and asks the backtest to run again. The out-of-date flag is cleared only after the
 * update finishes.
 */
package eye.page.stock;

import eye.EyeConstants;
import eye.client.service.stock.EqClientAuthService;
import eye.client.service.stock.TickerTableModel;
import eye.service.stock.report.TableReportService;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.common.graph.ManagerTimeSlave;
import eye.swing.common.graph.MonteSlave;
import eye.swing.common.graph.TimeChartModel;
import eye.swing.common.graph.TimeChartView;
import eye.swing.pick.FilterView;
import eye.swing.stock.BacktestView;
import eye.swing.treemap.TickerMapView;
import eye.swing.widget.EyePanel;
import eye.util.logging.Log;
import eye.vodel.common.TableVodel;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;
import java.util.Date;

public class BackChartView extends TimeChartView {
	public BacktestView backtest;

	ManagerTimeSlave moneyManager;

	MonteSlave monteSlave;

	/**
	 * Called at slave creation and after each update, so the slave appears as soon as a non-empty
	 * monteTable exists. It is never created twice.
	 */
	public void checkForMonteSlave() {
		TableVodel monteTable = (TableVodel) Env.get("monteTable");
		if (monteSlave == null && monteTable != null && monteTable.getRowCount() > 0) {
			monteSlave = new MonteSlave(this);
		}
	}

	@Override
	public void setOutOfDate(boolean outOfDate) {
		if (outOfDate) {
			super.setOutOfDate(true);
		}
	}

	@Override
	protected String createHighlightReport() {
		FilterPage page = (FilterPage) Env.getPage();
		TickerTableModel positions = page.backtest.map.getSource();
		return TableReportService.get().createBacktestHighlightTimeReport(vodel.getSource(), positions,
				Env.getPage().getSimpleLabel());
	}

	@Override
	protected void createSlaves() {
		super.createSlaves();
		if (EqClientAuthService.get().isInstitutional()) {
			moneyManager = new ManagerTimeSlave(this);
		}
		checkForMonteSlave();
	}

	@Override
	protected void doUpdate() {
		Log.config("Updating backtest chart", "chart");
		super.doUpdate();
		// Clears the flag directly, because this class's own setOutOfDate ignores false.
		super.setOutOfDate(false);
		checkForMonteSlave();

	}

	@Override
	protected void extraTooltipContent(EyePanel panel, int index) {
		// custom button that shows the filter results as of the hovered date
		TimeChartModel model = (TimeChartModel) chart.nearest;
		// Reads the x-column value, a date in milliseconds, from the row under the cursor, using
		// the nearest series' model.
		Long filterDate = (Long) chart.getTableModel().getValueAt(index, model.getXColumn());

		FilterPage page = (FilterPage) Env.getPage();
		if (page.tickers != null) {
			EyeButton button = new EyeButton("Show as of " + EyeConstants.dateFormat.format(filterDate)) {
				@Override
				public void actionPerformed(ActionEvent e) {
					FilterPage page = (FilterPage) Env.getPage();
					// The page is fetched again at click time, because it may have changed since
					// the tooltip was built.
					if (page.tickers != null) {
						TickerMapView results = (TickerMapView) page.tickers.getWidget();
						if (results != null) {
							results.switchToLoading();
						}
					}
					@SuppressWarnings("unchecked")
					FilterView<FilterPage> view = (FilterView<FilterPage>) page.getWidget();
					// If the Results frame is gone, the view's result dock is moved to the end
					// before the frame is shown.
					EyeDock dock = (EyeDock) S.docker.mgr.getFrame("Results");
					if (dock == null) {
						Log.warning("Results are missing");
						S.docker.moveToEnd(view.resultDock);
					}
					view.updateAsOf(new Date(filterDate));
					S.docker.showFrame("Results");

				}
			};
			button.setFont(Styles.Fonts.fieldLabel);
			panel.add(button);
		}

	}

	@Override
	protected void triggerUpdate() {
		setOutOfDate(true);
		Env.getPage().setOutOfDate(true);
		// The chart and the page are marked out of date before the backtest is called.
		backtest.callBacktest();
	}

}
