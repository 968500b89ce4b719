/*
 * Plugs ScreenerCollector and CaptureExtractor into the batch job and adds a debug entry point run
 * from the UI. debug adds the screener page that is currently open to the collector. If that page
 * is backtested and the backtest dock is showing, the run is limited to the chart's visible date
 * range. Otherwise it starts with empty batch arguments, and in both cases it then calls
 * extractNext. done reloads the nav tree only for runs started from the UI.
 */
package eye.client.batch.capture;

import eye.client.batch.ClientJob;
import eye.client.batch.Collector;
import eye.client.batch.Extractor;
import eye.client.batch.ScreenerCollector;
import eye.page.stock.EyeRef;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.common.graph.EyeChart;
import eye.util.DateUtil;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.util.Date;

public class CaptureClientJob extends ClientJob {
	public CaptureClientJob() {
		super();
	}

	@Override
	public Collector createCollector() {
		return new ScreenerCollector();
	}

	@Override
	public Extractor createExtractor(){
		return new CaptureExtractor();
	}
	
	public void debug() {
		setup();
		CALLED_FROM_UI = true;
		EyeChart.lazyThreshold = -1;
		
		final PickFilterPage page = (PickFilterPage) Env.getPage();
		final EyeRef ref = new EyeRef(page);
		// The ref is added directly, so gatherCandidates is not used for debug runs.
		collector.add(ref);
	
		if (page.isBacktested() && S.docker.isShowing(EyeDock.Type.Backtest)) {
			Log.config("Starting a debug range using backtest graph", "capture");
			final Date start = page.backtest.chart.range.low.getValue();

			final Date end = page.backtest.chart.range.high.getValue();
			// Builds "-start X -end Y" with both dates in the server format.
			setBatchArgs("-start " + DateUtil.serverFormat.format(start) + " -end "
					+ DateUtil.serverFormat.format(end));
			debugRange=true;
			extractNext();
		} else {
			debugRange=false;
			setBatchArgs("");
			Log.config("Starting a debug from scratch", "capture");
			extractNext();
		}
		
	}


	@Override
	protected void done() {
		super.done();
		if (CALLED_FROM_UI) {
			NavService.get().updateWithNotify("reloaded nav");
		}
	}
	/**
	 * Records whether the current debug run is limited to the backtest date range.
	 */
	public boolean debugRange;

	@Override
	protected void setup() {
		super.setup();
	}
}
