package eye.client.batch;

import eye.page.stock.EyeRef;
import eye.page.stock.PickFilterPage;
import eye.swing.stock.BacktestView;
import eye.transfer.EyeRecord;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

/**
 * Extracts one thing (e.g. analysis , backtest, report)
 */
public abstract class Extractor {
	static {
		// Lets args4j parse the Date options such as -start and -end. It runs once, when the class
		// is first loaded.
		CmdLineParser.registerHandler(Date.class, DateOptionHandler.class);
	}
	@Option(name = "-start", usage = "date to begin back test.Defaults to a little more then 5 years ago")
	public Date start = DateUtil.addMonths(-61);
	protected Date dataStart;

	@Option(name = "-end", usage = "date to end backtest")
	public Date end = DateUtil.getPureDate();
	protected Date dataEnd;

	protected EyeRef ref;
	public String path;
	protected ClientJob job;
	protected PickFilterPage page;
	protected BacktestView backtestView;
	protected EyeRecord backtestRecord;
	
	private int priority;
	
	public MutableBoolean hadError = new MutableBoolean(Boolean.FALSE);
	protected EyeRecord summary;
	public synchronized void appendToSummary(EyeRecord r){}
	public EyeRecord ensureSummary(){
		if (summary==null) {
			createSummary();
		}
		return summary;
	}
	/**
	 * Any failure in setup, directory preparation or loading sets hadError and goes to the job. It
	 * is not rethrown. setupConstants must come first because it sets path.
	 */
	public final void extract(EyeRef ref, ClientJob job) {
		try {
			setupConstants(ref, job);
			// Runs before loading, so the output directory holds only files from this run.
			FileUtil.ensureEmptyDir(path);
			loadData();
		} catch (Throwable e) {
			hadError.setTrue();
			job.handleException(this, e);
		}
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	
	public void writeSummary() {
		assert path != null;
		FileUtil.save(new File(path+"summary.yyml"), summary.toYaml());
	}
	
	/**
	 * ref must already be set. When page is null, the summary carries error_msg and no id or
	 * account.
	 */
	protected void createSummary() {
		summary = new EyeRecord();
		if (page==null) {
			summary.set("error_msg", "no page present");
			hadError.setTrue();
		} else {
			summary.setId(page.getRecordId());
			summary.set("account",page.getOwnerAccount());
		}
		summary.set("label", ref.getLabel());
		summary.set("entries", new ArrayList());			
		summary.set("as_of", new Date());
		summary.set("start", dataStart);
		summary.set("end", dataEnd);
		summary.set("name", new File(path).getName());
		if (backtestRecord!=null) {
			String warning = backtestRecord.get("user-warning-message");
			if (warning!=null) {
				summary.set("user-warning-message", warning);
			}
			if (backtestRecord != null) {
				summary.set("backtest_millis", backtestRecord.get("backtest_millis"));
			}
		}
		
		if (hadError.isTrue()) {
			summary.set("error", true);
		}
		
	}
	
	/**
	 * Called from the loadData callback after dataStart, dataEnd and the summary have been set.
	 */
	protected abstract void doExtract();
	
	/**
	 * A failure to write the summary is only logged, so job.extractNext still runs and the batch
	 * moves on.
	 */
	protected void finishExtract() {
		try {
			writeSummary();
			
		} catch (Throwable t) {
			
			Log.severe("Could not write summary of "+path, t);
		}
		Log.config(
				"Finished" + path
						+ " " + job.collector.size() + " left",
				"capture");
		job.extractNext();
	}

	protected void loadData() {
		assert end != null;
		assert start != null;
		
		
		BatchUtil.populateBacktest(this, start,
				end, job, new File(path+"backtest.yyml"), record ->{
					// dataStart and dataEnd come from the chart's actual data range, which can
					// differ from the requested start and end.
					Log.config("Loaded "+path+" with range "+DateUtil.format(start, end),"capture");
					backtestRecord = record;
					dataEnd = new Date(
							backtestView.vodel.chart
									.getSource().getLastDataDate());
					assert dataEnd != null;
					dataStart = new Date(
							backtestView.vodel.chart
									.getSource().getFirstDataDate());
					assert dataStart != null;
					// The summary is built only after the data range is known, because it records
					// dataStart and dataEnd.
					createSummary();
					doExtract();
					return true;
				});
	}

	private void setupConstants(EyeRef ref, ClientJob job) {
		this.ref = ref;
		this.job = job;
		page = (PickFilterPage) Env.getPage();
		backtestView = (BacktestView) page.backtest.getWidget();
		try {
			// Canonical path with a trailing separator, so file names can be appended directly,
			// e.g. path+"summary.yyml".
			path = new File(job.getPathForExtraction(ref))
					.getCanonicalPath()
					+ File.separator;
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}

	}

	
}
