package eye.client.batch.capture;

import eye.client.batch.Extractor;
import eye.client.connection.ClientConnectionService;
import eye.page.stock.BackChartView;
import eye.service.stock.report.DailyStory;
import eye.service.stock.report.TableReportService;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.common.graph.TimeBreakdownSlave;
import eye.swing.common.graph.TimeChartView;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.util.DateUtil;
import eye.util.FileUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.util.swing.ScreenshotUtil;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.io.File;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.commons.text.StringEscapeUtils;

class CaptureExtractor extends Extractor {

	/**
	 * start is set one day before START_FROM, so loading asks for data that covers the "-2000"
	 * range.
	 */
	private static Date START_FROM = DateUtil.parseUserDate("2000-1-4");
	/**
	 * Static, so it is shared by all instances and the client is created once per class load.
	 */
	private static boolean first=true;
	{
		start=DateUtil.addDays(START_FROM,-1);
		setPriority(10);
	}
	
	public void captureBacktest() {
		summary=new EyeRecord();
		backtestView.displayBacktest();
		BackChartView chartView= (BackChartView) backtestView.vodel.chart.getWidget();
		backtestView.chartDock.setScreenshot(()->chartView.configureForScreenshot());
		Env.getPage().setInitialDocks("Overview Backtest");
	}
	
	@Override
	public void doExtract() {
		assert SwingUtilities.isEventDispatchThread();
		final TimeChartView view = (TimeChartView) backtestView
				.vodel.chart.getWidget();
		// Static flag that affects every TimeChartView, not just this one.
		TimeChartView.SUPRESS_LOWER_PANEL = true;
		TimeBreakdownSlave time = view.breakdownSlave;
	
		S.docker.showFrame(time.dock);
		S.docker.showFrame(view.getDock());
		view.chart.setLazyRenderingThreshold(Integer.MAX_VALUE);

		SwingRenderingService.get();
		
		
		assert dataEnd!=null;
		assert end != null;
		// Fixed order: each capture adds a row, the table is closed, summary.yyml is written and
		// the next extraction starts, then summary.html is saved.
		Runnable runnable = () -> {
			try {
	
					if (((CaptureClientJob)job).debugRange) {		
						doCapture("-2000", dataStart, dataEnd);         
					} else {
						doCapture("-3m", DateUtil.addMonths(dataEnd, -3), dataEnd);
						doCapture("-1y", DateUtil.addYears(dataEnd, -1), dataEnd);
						doCapture("-5y", DateUtil.addYears(dataEnd, -5), dataEnd);
						// Uses the requested end, not dataEnd, unlike the other ranges.
						doCapture("-2000", START_FROM, end);
						
					}
					// Closes the table opened in createSummary.
					emit("</table>");
					
					finishExtract();
					
					
					
					if (summaryDiv!=null) {
					FileUtil.save(new File(path+"summary.html"), summaryDiv.toString());
					}
			} catch (Throwable e) {
				// If a capture fails, finishExtract is skipped and the exception goes to the job.
				job.handleException(this, e);
			}
		};
		RenderingService.runOnEventThread( runnable, 1000);

	}
	
	StringBuilder summaryDiv; 
	
	public void saveReport(String timeCode, Date start, Date end) {
		String pre="<table id='backtest-data'>" +
				"<tr><td><h3>"+StringEscapeUtils.escapeHtml4(page.getLabel())+"<br> <br>"+ DateUtil.format(start, end)+"</h3></td>"
						+ "<td width=65%>";
		// The image name matches the chart<timeCode>.jpg file written in doCapture.
		pre+="<img width = 95% src=\"./chart"+timeCode+".jpg\"/> "
				+ "</td></tr></table>";
		
		String result = backtestView.chart.reportSlave.updateReport(pre);
		File file=new File(path + "report" + timeCode + ".html");
		FileUtil.save(file, result);
		
		
	}
	
	@Override
	protected void createSummary(){
		try {
			super.createSummary();
			summaryDiv=new StringBuilder();
			emit(
					"<div class='backtest-data'>" +
					" <table class='data-table'>"
					+ "<tr><th>"
					+ " As of <span style='color:purple'>"+DateUtil.monthAndDayFormat.format(new Date())+"</span></th>"
					+ "<th title='Daily Alpha'>Alpha <br><span style='color:#33333;'><sub>(annual)</sub></span></th>"
					+ "<th>Beta</th>"
					+ "<th title='Percentage months that this strategy beat the S&P 500'>Win%</th></tr>");
		} catch (Throwable e) {
			Log.warning(e);
		}
		
	}
	@Override
	protected void loadData() {
		if (first) {
		ClientConnectionService.get().createClient(900000, true);
		first=false;
		}
		super.loadData();
	}
	
	EyeData currentEntry;
	/**
	 * Reads TableReportService values as they stand after this range's capture and report. That is
	 * why it runs last in doCapture.
	 */
	private void createSummaryEntry(String timeCode, Date begin, Date end) {
		currentEntry = new EyeData(timeCode);
		currentEntry.set("begin", begin);
		currentEntry.set("end", end);
		DailyStory geoStory = TableReportService.get().returnSeries;
	 	double alpha = geoStory.getAlpha();
	 	set("alpha",alpha);
		String alphaFormatted = NumberUtil.formatAsPercent(alpha);
		double beta=geoStory.getBeta();
		set("beta",beta);
		currentEntry.set("report","report"+timeCode+".html");
		double win = TableReportService.get().timeReportSummaryStory.getPercentBeat();
		set("months_win%",win);
		set("drawdown%", geoStory.absolute.getDrawdown());
		// When tickerSummaryStory is null, the position keys are left out of the entry.
		if (TableReportService.get().tickerSummaryStory!=null) {
			double above = TableReportService.get().tickerSummaryStory.calcPercentAboveBench();
			set("positions_above_bench%", above);
	
			set("average_positions",TableReportService.get().tickerSummaryStory.calcAveragePositionsHeld());
		}

		List entries = summary.require("entries");
		entries.add(currentEntry);
		
		
		// The link text drops the dash, so "-3m" shows as "3m".
		emit("<tr><td><a href='REPORT_URL/" + page.getRecordId()+"/report"+timeCode+".html'"
				+ " title='see report from ",DateUtil.format(begin, end)+"'>" + timeCode.replace("-", "") + "  </a></td>");
		emitCell(alphaFormatted);
		emitCell(NumberUtil.formatDecimal(beta, 2));
		emitCell(NumberUtil.formatAsPercent(win));
		
		emit("</tr>");
	}
	
	/**
	 * Rounds to three significant figures, e.g. 0.123456 becomes 0.123.
	 */
	private void set(String code,double d) {
		currentEntry.set(code,NumberUtil.roundToSignificantFigures(d, 3));
	}

	private void doCapture(String timeCode, Date begin, Date end) {
		// A range that starts before the loaded data is skipped. For example, "-5y" is left out
		// when less than five years of data exist.
		if (begin.before(dataStart)) {
			Log.config(ObjectUtil.format("This backtest chart starts on ",dataStart, " so can't include ", begin), "capture");
			return;
		}
		assert SwingUtilities.isEventDispatchThread();
		
		final File file = new File(path + "chart" + timeCode + ".jpg");
		if (backtestView.vodel.chart.getRowCount() == 0) {
			// An empty chart throws, which aborts the remaining captures for this extraction.
			throw new UserException("No data available", true);
		}
	
		final TimeChartView view = (TimeChartView) backtestView
				.vodel.chart.getWidget();


		if (backtestView.vodel.chart.getWidget() == null) {
			Log.warning( ("Chart is not initialized for "+path +DateUtil.format(begin, end)));
			return;
		}
		view.chart.setRange(begin, end,true);
		view.validate();
		view.verifyChartAvailable();
		JComponent target = view.configureForScreenshot();
		assert target.isVisible() && target.isShowing()&&target.getComponentCount()>0;
		ScreenshotUtil.captureExternal(target, file, null, false);
		TimeBreakdownSlave time = view.breakdownSlave;
		time.triggerUpdate();
		JComponent barChart = time.configureForScreenshot();
		barChart.validate();
		File barChartFile = new File(path + "bar" + timeCode + ".jpg");
		ScreenshotUtil.captureExternal(barChart, barChartFile,false);
		saveReport(timeCode,begin,end);
		createSummaryEntry(timeCode, begin, end);
	}
	private void emit(Object... values) {
		summaryDiv.append(ObjectUtil.format(values));
	}
	private void emitCell(Object ... formatted) {
		emit("<td>");
		emit(formatted);
		emit("</td>");
		
	}


}
