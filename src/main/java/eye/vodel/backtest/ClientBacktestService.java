/*
 * Client side of the backtest queue. It sends backtest requests to the server, then polls the
 * server's status table with a Swing Timer and reacts when rows change. currentTable holds the
 * last fetched table, and each poll fetches a new one and compares the two by label. When a result
 * is ready the user is asked whether to load it, and errors are reported. While any row is waiting
 * polling continues, and when none wait the timer stops until triggerTimer restarts it. init
 * creates the timer, so it must run before addTask or triggerTimer.
 */
package eye.vodel.backtest;

import eye.EyeConstants;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.service.ServiceEnv;
import eye.service.stock.BacktestService;
import eye.swing.EyeWorker;
import eye.swing.PageWorker;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.HttpConnectionService;
import eye.util.NumberUtil;
import eye.util.StopWatch;
import eye.util.collection.MapUtil;
import eye.util.logging.Log;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.util.HashMap;

import javax.swing.Timer;

public class ClientBacktestService extends BacktestService {

	private Timer timer;
	private EyeTable currentTable;
	/**
	 * One-shot callback run after the next poll's worker finishes, then cleared.
	 */
	private Runnable afterCheckingForBacktest ;

	public ClientBacktestService() {
		setGlobalService(true);
	}
	
	public static ClientBacktestService get() {
		return ServiceEnv.get().requireService(ClientBacktestService.class);
			
	}
	
	public void addTask(
			EyeRecord backtestRequest) {
		// Fetches a baseline table before sending the request, so the next poll has a previous
		// table to compare against. It then adds the task and forces an immediate check.
		runLazy("save", () -> {
			if (currentTable == null) {
				currentTable = getTable();
			}
			StopWatch watch = new StopWatch("add-task", false);
			watch.report("start");
			
			assert Env.getConnectionService().isReady();
			watch.report("connection ready");
			Env.getConnectionService().put(
					"BackgroundControl/addTask",
					backtestRequest, null);
			if (currentTable == null) {
				currentTable = getTable();
			}
			watch.report("finished connection");
			
			// Passing null also drops any callback registered by an earlier triggerTimer call.
			triggerTimer(null);
			
		});
	}

	/**
	 * The first call, with no stored table, only records a baseline and reports no changes.
	 */
	public void checkForChanges() {
		EyeTable previous = currentTable;
		currentTable = getTable();
		if (previous != null) {
			 checkForChanges(previous, currentTable);
		}
	}
	
	/**
	 * Also replaces the stored table, so the next poll compares against what the list shows.
	 */
	public final EyeTable getTableForBacktestList() {
		currentTable = getTable();
		return currentTable;
	}

	
	public void removeTask(String id) {
		HashMap<String, String> args = MapUtil.create("task", id);
		Env.getConnectionService().get("BackgroundControl/removeTask", args);
	}

	/**
	 * Fetches the saved response off the event thread, then chooses in done() how to show it on
	 * the event thread.
	 */
	public void requestLaunch(final String label) {
	// the page might be for a different screener than is being updated so needs to be reloaded	
		new EyeWorker() {

			private EyeRecord response;

			@Override
			protected void doInBackground() {
				HashMap<String, String> args = MapUtil.create("label", label);
				response = Env.getConnectionService().get("BackgroundControl/loadResponse", args);		
			}
			
			@Override
			protected void done() {
				BackFilterPage backtestPage = new BackFilterPage();
				backtestPage.recordData = response;
				Long recordId = Env.getPage().getRecordId();
				if (recordId == null) { // new unsaved record
					backtestPage.setLabel(label);
					NavService.get().goForward(backtestPage);					
				}
				else if (recordId.equals(response.getId())) {
					PickFilterPage page = (PickFilterPage) Env.getPage();
					page.canLeavePage(() -> page.reload(backtestPage));
				}
				else {
					NavService.get().goForward(backtestPage);					
				}
			}
		}.execute();
	}

	
	/**
	 * The zero initial delay applies only to the first tick after restart; later ticks keep the
	 * current delay.
	 */
	public void triggerTimer(Runnable afterTrigger) {
		afterCheckingForBacktest = afterTrigger;
		timer.setInitialDelay(0); // try immediately
		timer.restart();
	}
	
	@Override
	protected void doClose() {
		// The timer is stopped even if the parent close throws.
		try {
		super.doClose();
		}
		finally {
		timer.stop();		
		}
	}

	@Override
	protected void init() {


		// Swing timers fire on the event thread, so the table fetch is moved into a worker.
		timer = new Timer(300000, e -> { // react to the timer event 
			Log.config("Checking for backtest results", "timer.server");
			if (isClosed()) { // should never get here but if it does, shut it off
				Log.warning("Timer should already be off, stopping it now");
				timer.stop();
				return;
			}
				
			new PageWorker() {
				
				@Override
				protected void doInBackground() {
					checkForChanges();
				}
				
				@Override
				protected void done() {
					if (afterCheckingForBacktest != null) { // run once, then clear
						try { 
							// The callback is cleared in the finally block even if it throws, so
							// it never runs twice.
							afterCheckingForBacktest.run(); 
						} finally {
							afterCheckingForBacktest = null;
						}		
					}
				}
				
			};

		});
		timer.start();
	}
	
	private void checkForChanges(EyeTable previous, EyeTable current) {
		Log.config("Checking for backtest results. Time between checks is " + NumberUtil.formatNumber(timer.getDelay()/1000) + " seconds", "timer.server");
		if (previous == null) { // should never happen
			Log.fatalInAssert("In check for changes, previous table should not be null");
			return;
		}
		if (current == null) {
			Log.fatalInAssert("In check for changes, current table should not be null");
			return;
		}
		// Rows are keyed by column 1, the label; as used below, column 0 holds the status name.
		HashMap<Object, Object[]> labelMap = current.createRowMap(1);
		// Labels whose previous row was already available are removed. Labels absent from the
		// previous table, or previously not available, stay to be handled.
		for (int row = 0; row < previous.size(); row++) {
			String label = (String) previous.getValueAt(row, 1);
			BacktestService.Status status = BacktestService.Status.getValue(previous, row);
			if (status.isAvailable()) { // no change
				labelMap.remove(label);
			}
		}
		
		boolean stillWaiting = false;
		// at this point anything left changed status
		for (Object row[]: labelMap.values()) {
			BacktestService.Status status = BacktestService.Status.valueOf((String)row[0]);
			
			if (status == BacktestService.Status.ready) {
			boolean doLoad = RenderingService.get().ask(row[1] + " backtest is ready. Load it?");
			if (doLoad) {
				requestLaunch((String)row[1]);
			}
			}
			else if (status == BacktestService.Status.error) {
				// The error text is looked up by label in the just-fetched table.
				RenderingService.get().report("<HTML>Backtest <b>" + row[1] + " </b> had an error <br>" + getError(currentTable, (String)row[1]));
			}
			else if (status == BacktestService.Status.waiting) {
				stillWaiting = true;
			}
		}
		
		// detect if we are waiting for any records
		if (stillWaiting) {
			// The delay becomes min(delay × 1.5, 60 s): from the initial 300 s that gives 60 s,
			// and at 60 s it stays at 60 s.
			int time = (int) Math.min(timer.getDelay() * 1.5, 60000.0);
			if (timer.getDelay() != time) {
				Log.config("Setting backtest timer delay to " + time, "timer.server");
			}
			timer.setDelay(time);
		}
		else {
			Log.config("Finished timer ", "timer.server");
			// With nothing waiting, polling ends until triggerTimer restarts it.
			timer.stop();
		}

	}	
    
	
	/**
	 * Synchronized because the lazy add-task job and the poll worker can both fetch the table. The
	 * timestamp sent with the request is repeated in the admin report.
	 */
	private synchronized EyeTable getTable() {
		Env.getConnectionService().ready();
		Log.config("Begin Fetching table", "backtest");
		long timeStamp = System.currentTimeMillis();
		EyeRecord record = Env.getConnectionService().get(
				"BackgroundControl/loadBacktestTable", HttpConnectionService.createParams("timeStamp", timeStamp));
		EyeTable table = (EyeTable) record.get(EyeConstants.BACKTEST_TABLE_NAME);
		Log.config("Finish Fetching table", "backtest");
		if (table == null) {
			ServiceEnv.adminReport("I have no idea how the backtest table has disappeared. \n Record source is " + record.source + " time stamp is " + timeStamp);
			// A missing table is reported and replaced by createBacktestTable(), so callers
			// receive a table rather than null.
			return createBacktestTable();					
		}
		else {
			return table;
		}

	}

}
