package eye.client.yaml;

import eye.EyeConstants;
import eye.client.batch.BatchUtil;
import eye.page.stock.BacktestVodel;
import eye.page.stock.FilterPage;
import eye.page.stock.FilterSummaryVodel;
import eye.page.stock.FormulaPage;
import eye.page.stock.HasAccountPage;
import eye.page.stock.NavService;
import eye.service.AuthService;
import eye.service.ConnectionService;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceTask;
import eye.service.stock.Signal;
import eye.service.stock.TickerService;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.stock.HasAccountView;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.HttpConnectionService;
import eye.util.BooleanUtil;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.Interupt;
import eye.util.StringUtil;
import eye.util.TypedMap;
import eye.util.UserException;
import eye.util.charactoristic.HasDataSource;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.util.swing.ClipboardUtil;
import eye.vodel.DataVodel;
import eye.vodel.Vodel;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.school.HomeworkFilterPage;
import eye.vodel.service.DataService;
import eye.vodel.service.RenderingService;
import eye.vodel.term.TermVodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class HasAccountDataService<P extends HasAccountPage> extends DataService {

	private static final String TASK_SAVE_NOTE= "PositionControl/saveNote";
	private static final String TASK_UPDATE_RANK = "updateRank";
	public static boolean SAVE_RECORD= true;

	private static String TASK_BACKTEST = "backtest";
	private static String TASK_DELETE ="delete";
	private static String PLAY_VERSION_CHECKED = EyeConstants.VERSION;

	private static final String TASK_JOIN_COURSE = "AccountControl/joinCourse";
	private static final String TASK_GET_COURSES = "AccountControl/getCourses";

	public static HasAccountDataService get() {
		return (HasAccountDataService) Env.getDataService();
	}
	
	/** is the data service in the middle of saving? */
	public static boolean isSaving() {
		DataService service=Env.getDataService();
		// False when there is no service or no save task has been created; true only while a save
		// task has not finished.
		if(service==null) {
			return false;
		}
		ServiceTask task=service.getTask("save");
		if(task==null) {
			return false;
		}
		return !task.isDone();
	}

	public static String toFileName(String label) {
		// Keeps only the text after the first colon, then squeezes each run of non-word characters
		// into one underscore. Example: "Fund: My Strategy!" gives "My_Strategy_" followed by "-"
		// and the date stamp.
		if (label.contains(":")) {
			label = label.substring(label.indexOf(":") + 1).trim();
		}

		String result = label.replaceAll("\\W+", "_");
		result += "-" + EyeConstants.fileDateExt.format(new Date());
		return result;
	}

	public TypedMap<WidgetDatum> datums;

	// record entries that are skipped when populating the page
	public List metaFields = ListUtil.create("updateArgs");

	protected String root;

	private boolean updatedOnce;

	public final void backtest(Future eagerWorker) {	
		EyeRecord updateRec = createUpdateRecord();
		ServiceTask task = new BacktestTask(this, TASK_BACKTEST, updateRec);
		task.submit(eagerWorker);
	}

	public void cancelBacktest() {
		cancel(TASK_BACKTEST);
	}

	public void cancelUpdate() {
		cancel("update!");
	}

	/**
	 * The record that is used to trigger server side biz logic, such as
	 * updating stock picks, a portfolio, etc.
	 */
	public EyeRecord createBacktestUpdateRecord() {
		EyeRecord updateRec = createUpdateRecord();
		assert isCurrent();

        updateRec.set("updateArgs", TASK_BACKTEST);
		return updateRec;
	}

	/** args are alternating key, value pairs */
	public Map<String, String> createLocalArgs(Object... args) {
		Map<String, String> base = createParams(getPage().getRecordId());
		if (args != null) {
			// Arguments must come in key/value pairs; an odd count fails on args[i + 1]. Enum
			// values are sent by name(), everything else by toString(), so values must be
			// non-null.
			for (int i = 0; i < args.length; i += 2) {
				String key = (String) args[i];
				Object valueObj = args[i + 1];
				String value;
				if (valueObj instanceof Enum) {
					value = ((Enum) valueObj).name();
				} else {
					value = valueObj.toString();
				}
				

                assert value!=null : key+" should not have null value";
				
				base.put(key, value);
			}
		}
		return base;
	}

	public Map<String, String> createParams(final Long recordId) {
		Map<String, String> params = createParams();
		if ((recordId != null)) {
			params.put("id", recordId.toString());
		}
		return params;
	}

	/**
	 * Just create the record to be send to the server (to signal an update).
	 * All the data is extracted from the UI pieces.
	 */
	public EyeRecord createUpdateRecord() {
		try {
			List<DataVodel> data = getPage().getData();
			String errorMsg = getPage().validate(data);
			if (errorMsg != null) {
				throw new UserException(errorMsg, true);
			}
			// hmmm. this should be elsewhere...
			// probably on the page itself
			EyeRecord r = new EyeRecord();
			r.setId(getPage().getRecordId());
			for (DataVodel m : data) {
				// Only vodels marked as saved go into the update record.
				if (m.isSaved()) {
					WidgetDatum datum = datums.require(m);
					datum.save(m, r);
				}
			}
			r.set("out-of-date", getPage().isOutOfDate());
			r.set("play_version", EyeConstants.VERSION);
			r.set("client-task-id", "UPDATE-" + EyeData.getInstanceId());
			return r;
		} finally {
			// todo put elsewhere.. as a callback
			if (S.root != null && S.root.isPreparingUpdate()) {
				S.root.setPreparingUpdate(false);
			}
		}
	}

	@Override
	public void delete() {
		Long id = getPage().getRecordId();
		// A null or zero id means the record was never saved, so there is nothing on the server to
		// delete.
		if (id != null && id != 0) {
			Map<String, String> params = createParams(id);
			params.put("dataType", getPage().getRecordType().name());
			String path = root + TASK_DELETE;
			get(path, params);
			// The crumbs and nav are flagged before goBack so the page navigated to reloads fresh
			// data.
			getPage().crumbs.updateOnReload();
			NavService.get().needsUpdate = true;
			getPage().crumbs.goBack();
		} else {
			Env.getRenderingService().report("Cannot delete a "+getPage().getRecordType().label()+" that has not been saved.");
		}
	}

	public void deleteItem(EyeType type, Long id, String successMessage, Runnable after) {
		Map args = createLocalArgs("dataType", type, "id", id, "successMessage",
				successMessage);
		submitAction(TASK_DELETE, null, args, after);
	}

	@Override
	public void doLoad(EyeRecord r) {
		watch.report("start load");
		populateFields(r);
		getPage().onLoadRecord();
		watch.report("finished load");
	}

	public EyeRecord doSave(EyeRecord local) {
		HasAccountPage page = (HasAccountPage) Env.getPage();
		// Computed before the put and before the dirty flags are cleared below; after that the
		// label and description would always read as clean and the nav would never refresh.
		boolean changedNav = page.isNewRecord() || page.summary.labelBox.isDirty()
				|| (page.summary.description != null && page.summary.description.isDirty());

		Map<String, String> args = createLocalArgs();
		String yaml = local.toYaml();
		// this is a little redundant
		autosave(yaml);
		String path = root + "save";
		assert isCurrent();
		EyeRecord r = put(path, yaml, args);
		// Populates under the save task, not the update task, so the currency check matches the
		// request that produced this record.
		ServiceTask task = getTask("save");
		// if a newer task beat this one.. should we continue?
		// what if the the records truly are saves?
		populateFields(r, task);
		getPage().setDirty(false);
		Env.getPage().setOutOfDate(false);
		
		// Clears every DataVodel in the env after population, so values loaded from the server do
		// not count as user edits.
		markFieldAsClean();
        getPage().setRecord(r);
        
		updatedOnce = true;
		page.crumbs.updateOnReload();
		if (changedNav) {
			Log.config("Changed nav", "nav");
			NavService.get().needsUpdate = true;
			if (Env.getPage() instanceof FormulaPage) {
				NavService.get().toolsNeedsUpdate = true;
			}
		}

		return r;
	}

	/** get all the courses that the user could join */
	public EyeTable getCourses() {
		EyeRecord record = doEagerAction(TASK_GET_COURSES, null, createLocalArgs());
		return (EyeTable) record.require("listings");
	}

	public final String getNote(String tickerId) {
		assert tickerId != null;

		Map<String, String> args = createLocalArgs("ticker", tickerId);
		EyeRecord r = doEagerAction("PositionControl/getNote", null, args);
		return r.getDescription();
	}

	@Override
	public boolean isUpdated() {
		return updatedOnce;
	}

	public EyeRecord joinCourse(String value, String studentId) {
		Map args = createLocalArgs();
		args.put("course", value.trim());
		if (studentId != null) {
			args.put("studentId", studentId.trim());
		}

		return doEagerAction(TASK_JOIN_COURSE, null, args);
	}

	/**
	 * loads the page given a record id (how the record is gotten may differ
	 * depending on the page
	 */
	@Override
	public final void load(final Long recordId) {
		// ready() is called on the calling thread before the load is queued under the "init" task.
		ready();
		Runnable task = () -> {
            watch.report("start-load");
            Map<String, String> params = HasAccountDataService.this.createParams(recordId);
            doLoad("load", params);
        };
		runLazy("init", task);
	}

    /**
     * eh, this may belong elsewhere
     */
    public EyeTable loadTearSheet(final String ticker, final Long recordId,
            Date asOf) {
        Map<String, String> args = createLocalArgs();
        EyeRecord r = new EyeRecord();
        r.set("ticker", ticker);
        r.set("tearSheet", recordId);
        r.setLabel("tearsheet-" + ticker + "-" + recordId);
        if (asOf != null) {
            r.set("as-of-date", asOf);
        }

        EyeRecord result = doEagerAction("getTearSheet", r, args);
        return (EyeTable) result.require("tickers");
	}

	/** populate the main ui form */
	public List<DataVodel> populateBody(final EyeRecord record) {
		// Returns null, not an empty list, when the service is stale. Callers must check currency
		// first, as populateFields does.
		if (!isCurrent()) {
			return null;
		}

		watch.report("start populate");
		
		checkForWarning(record);

		// filter out only the datums that need to be refreshed at the end
		List<DataVodel> needsRefresh = new ArrayList<DataVodel>();

		Env.getPage().errorOnLoad = false;
		for (Map.Entry<String, Object> entry : record.getEntries()) {
			DataVodel vodel=null;
			try {
				String name = entry.getKey();
				if (metaFields.contains(name)) {
					// todo handle these in the the form's loadrecord!
					continue;
				}

				// meta-page entries are stored on the page and then still go through the data
				// check below.
				if (name.startsWith("meta-page")) {
					Env.getPage().setMeta(name, (String) entry.getValue());
				}

				if (record.isData(name)) {
					vodel = (DataVodel) Env.get(name);
					if (vodel == null) {
						Log.config(name + " has been given to the UI without a reciever", "data");
						continue;
					}					
					
					WidgetDatum datum = datums.require(vodel);
					try {						
						datum.load(vodel, entry.getValue());
					}	catch (ClassCastException e) {
						// Rethrown with the offending value in the message; the bare cast error
						// does not say which entry failed.
						throw new ClassCastException(e.getMessage()+": entry was \n"+entry.getValue());
					}
					
					if (vodel instanceof HasDataSource) {
						needsRefresh.add(vodel);
					}
				} else if (record.isRef(name)) {
					throw new IllegalStateException("Where are we doing this with "+name);
				}
			} catch (Throwable e) {
				handleInitError(record, e);
			}
		}
		// this bit can take some time...
		watch.report("end populate");
		Env.getPage().setOutOfDate(false);
		return needsRefresh;

	}

	public final void populateFields(final EyeRecord record) {
		ServiceTask task = getTask("update!");
		populateFields(record, task);
	}

	public final void populateFields(final EyeRecord record, final ServiceTask task) {
		// hmm.. is this check valid?
		// do we just do updates pages..complete double check? or?
		if (!isCurrent(task)) {
			Log.config("Canceled " + task, "control.flow");
			return;
		}

		if (record != null) {
			if (task != null) {
				assert !task.isCancelling() : task + " should not be canceled";
				assert isCurrent(task) : "Should not be canceled";
			}

			Log.config("Update recieved", "server.update");
			// can we cut this?
			TickerService.get().ready();
			NavService.get().ready();
			// The task can be superseded between scheduling and running on the rendering thread,
			// so currency is checked again inside.
			Env.getRenderingService().runOnRenderingThread(() -> {
                if (isCurrent(task)) {
                    List<DataVodel> needsRefresh = HasAccountDataService.this.populateBody(record);
                    // this part can halt the UI thread up to of tenths of a
                    // second
                    // when many datums are updated!

                    Log.fine("Updating: " + needsRefresh, "server.update");
                    // All values are loaded before any refresh, so a data-source vodel never
                    // refreshes against a half-populated page; only live vodels are refreshed.
                    for (DataVodel vodel : needsRefresh) {
                        if (vodel.isLive()) {
                            // Note- current implementation synchronously sends the values
                            // to the UI.
                            // However, I envision this to be part of the dirty piece
                            // You would listen to the event changes of the
                            // actual data, and triggers an update then. There would b e
                            // this funky inversion whereby UI components don't listen to
                            // changes in strangers field (and data gathers invoke their
                            // updates = its not
                            // called refresh, but update). This is at too much of a
                            // crossroads of change and only a few changes should not
                            // warrant the extra complexity.
                            vodel.refresh(VodelRefreshEvent.DATA);
                        }
                    }
                    // this is in case a nav widget (usually flow control)
                    // did not pick up that its scrolling was completed...
                    getPage().refresh(VodelRefreshEvent.DATA);
                    // also, hmm. should the main dialog just be refreshed first?
                    // this will go to each node...
                }
            }, true);
		}
	}

	public String processSignal(Long watchlistId, Signal action, String ticker, String label,
			Long pickId) {
		return processSignal(watchlistId, action, ticker, label, pickId, null, null);
	}

	public String processSignal(Long watchlistId, Signal action, String ticker, String label,
			Long pickId, Date asOf, Double price) {
		String path = "WatchlistControl/processSignal";
		assert ticker != null : "ticker is null";
		assert watchlistId != null : " watchlist id";
		assert label != null : " label is null";
		assert pickId != null : "pick id is null";

		Map<String, String> args = createLocalArgs();
		EyeRecord r = new EyeRecord();
		r.set("ticker", ticker);
		r.set("signal", action.name());
		r.set("tickerLabel", label);
		r.set("watchlistId", watchlistId);
		r.set("pickId", pickId);
		// Price is only sent with an as-of date; without one the server gets neither.
		if (asOf != null) {
			r.set("as-of-date", asOf);
			r.set("price", price);
		}
		EyeRecord result = put(path, r, args);
		return (String) result.get("user-info-message");
	}

	public final EyeRecord requestBacktest(EyeRecord updateRec) {

        String yaml= updateRec.toYaml();
        autosave(yaml);
        Map<String, String> args= createLocalArgs();
        String path= root + "backtest";

		Log.config("backtest request", "backtest");
		EyeRecord r= getUpdateRecord(yaml, args, path);
		Log.config("backtest response", "backtest");
		return r;
	}

	@Override
	public final void save() {
		// TODO fix the crappy error hadnling. shouldn't each deal with its on error?
		// deos the datas ervice need to have its own errr handling?
		try {
			HasAccountPage page = (HasAccountPage) Env.getPage();
			ready();

			// Stops through an Interupt rather than returning quietly; the catch below reports it
			// and rethrows it wrapped.
			if (!isCurrent() || !page.shouldSave()) {
				throw new Interupt();
			}

			EyeRecord local = createUpdateRecord();
			
			// Homework pages are never saved as out of date. Fake students and browsers get a
			// message, and the save is skipped without an error.
			if (Env.getPage() instanceof HomeworkFilterPage) {
				local.set("out-of-date", false);
				HomeworkFilterPage homework=(HomeworkFilterPage) Env.getPage();
				if (homework.fakeStudent || homework.browsing) {
				
					
					ServiceEnv.report("If you were really a student, your work would be saved");
					return;
				}
				
			}
			
			doSave(local);
		} catch (Throwable e) {
			Env.getRenderingService().report(e);
			throw ExceptionUtil.wrap(e);
		}

	}

	/**
	 * Saves the page as a background task. The record to save is created
	 * before the task is submitted.
	 */
	public final void save(Future eagerFuture) {
		// in case anything has been modified after this save
		EyeRecord updateRec = createUpdateRecord();
		ServiceTask task = new ServiceTask(this, "save") {
			@Override
			protected void runTask() {
				try {
					assert isCurrent();
					doSave(updateRec);
					// i should just cut this assert. call it twice for both
					// cases
					assert this == getTask("save");
				} catch (Throwable e) {
					if (e instanceof Interupt) {
						throw ExceptionUtil.wrap(e);
					}
					// haven't really thought much about error handling yet
					if (!isCurrent()) {
						Log.warning(e);
						throw new Interupt(e);
					}
					throw ExceptionUtil.wrap(e);

				}
			}
		};
		task.submit(eagerFuture);
	}

	public final void saveNote(TickerService.Ticker ticker, String updated) {
		setNote(ticker.getId(), updated);
		ticker.notes = updated;
		Log.config("Saving notes for " + ticker + StringUtil.cutOff(updated, 10), "note");
	}

	@Override
	public final void update() {
		update(null, null, "update!", null);
	}

	public final void update(Future future) {
		update(future, null, "update!", null);
	}

	public final void update(Future future, String updateArgs, final Runnable afterUpdate) {
		update(future, updateArgs, "update!", afterUpdate);
	}

	/**
	 * cause the server to reevaluate its data and send it back to the client
	 */
	public void update(Future eagerFuture, final String updateArgs, String taskGroupKey, final Runnable afterUpdate) {
		ready();
		EyeRecord updateRec = createUpdateRecord();

		ServiceTask task = new ServiceTask(this, "update!") {
			Date started = new Date();

			@Override
			public String toString() {
				return "update-" + DateUtil.taskFormat.format(started);
			}

			@Override
			protected void runTask() {
				try {
					ensureNotPreparingUpdate();
					if (isClosed()) {
						Log.severe("Do we ever get to run task on a closed service?");
						return;
					}
					String yaml;
					if (updateArgs != null) {
						updateRec.set("updateArgs", updateArgs);
					}
					
					// With the override on, the run becomes a backtest and returns early, so
					// afterUpdate is not run and no update request is sent.
					TermVodel value = (TermVodel) Env.get("override_isBacktest");
					if (value != null && BooleanUtil.isTrue(value.getValue())) {
						FilterPage<FilterSummaryVodel> page = (FilterPage) Env.getPage();
						BacktestVodel backtest = page.backtest;
						backtest.callBacktest();
						Log.info("Switching update to backtest due to override");
						return;
					}
				
					yaml = updateRec.toYaml();
					autosave(yaml);
					Map<String, String> args = createLocalArgs();
					String path = root + "update";
					// the latest record.
					EyeRecord r = getUpdateRecord(yaml, args, path);
					// Checked after the server call, which can take long enough for the user to
					// cancel or start a newer update.
					if (isCancelling()) {
						return;
					}
					// will this get called from any BG task other than update?
					ServiceTask currentTask = getTask("update!");
					assert currentTask != null;
					assert currentTask == this;

					if (!isCurrent(currentTask)) {
						return;
					}

					populateFields(r, this);
					if (afterUpdate != null) {
						afterUpdate.run();
					}
				} catch (Throwable e) {
					// Interupt passes through unchanged; every other error also ends as an
					// Interupt and is reported to the user only while this service is still
					// current.
					if (e instanceof Interupt) {
						throw (Interupt) e;
						// probably have nothing to raise an error at this
						// point!
					} else {
						ensureNotPreparingUpdate();
						if (!isCurrent()) {
							Log.config(e, "control.flow");
							throw new Interupt(e);
						}
						ServiceEnv.report(e);
						throw new Interupt(e);
					}

				} finally {
					// Set even when the update fails, is cancelled or switches to backtest, so
					// isUpdated reports an attempt, not a success.
					updatedOnce = true;
				}
			}

		};
		task.submit(eagerFuture);
	}

	/**
	 * Sends a new rank for an item to the server, then refreshes the nav.
	 */
	public void updateRank(EyeType type, Long id, int groupNum) {
		Map args = createLocalArgs("dataType", type, "id", id, "rank",
				groupNum);
        // The nav is reloaded after the new rank is stored, so the new order shows.
        submitAction(TASK_UPDATE_RANK, null, args, () -> NavService.get().update());
	}

	/**
	 * Each kind of DataVodel must have a datum registered here, or datums.require fails during
	 * load and save.
	 */
	protected void addDatums() {
		// hmm, should be elsewhere
		datums = new TypedMap<WidgetDatum>();
		datums.put(new TimeChartDatum());
		datums.put(new StrategyDatum());
		datums.put(new StringDatum());
		datums.put(new FieldDatum());

		datums.put(new EyeTableDatum());
		datums.put(new ChoiceSummaryDatum());
		datums.put(new DoubleDatum());

		datums.put(new HasListDatum());
		datums.put(new RefDatum());
		datums.put(new RefListDatum());
		datums.put(new IntDatum());
	}

	@Override
	protected void addLocks() {
		super.addLocks();

		new MyLock(TASK_BACKTEST);
		new MyLock(TASK_DELETE);
		new MyLock(TASK_UPDATE_RANK);
		new MyLock(TASK_SAVE_NOTE);
		new MyLock(TASK_JOIN_COURSE);
		new MyLock(TASK_GET_COURSES);
	}

	protected String autosave(String yaml) {
		return autosave(yaml, getPage().dataPath);
	}

	/**
	 * Writes the yaml to the autosave folder when the page is dirty. Returns
	 * the file name, or null if nothing was written.
	 */
	protected String autosave(String yaml, String path) {
		// Nothing is written unless SAVE_RECORD is on and the page is dirty. Files go to
		// <eqDir>/autosave/<path>/<name>.yyml.txt. A failed write returns null unless
		// throwWhenAssert rethrows it.
		if (SAVE_RECORD && Env.getPage().isDirty()) {
			String name = toFileName(getPage().getLabel());
			String fileName = EyeConstants.getEqDir() + "/autosave/" + path + "/" + name
					+ ".yyml.txt";
			
			try {
				FileUtil.saveFile(fileName,yaml);				
				return fileName;
			} catch (Exception e) {
				ExceptionUtil.throwWhenAssert(e);
			}
			
		} 
		return null;
	}

	/**
	 * Create http parameters.
	 */
	protected Map<String, String> createParams() {
		return new HashMap<String, String>();
	}

	/**
	 * Do an immediate (blocking) action. Gets when there is no record,
	 * otherwise puts the record.
	 */
	protected EyeRecord doEagerAction(final String action, final EyeRecord r, final Map<String, String> args) {
		String path = getPath(action);

		EyeRecord result;
		if (r == null) {
			result = get(path, args);
		} else {
			result = put(path, r, args);
		}
		return result;
	}

	/** assumes get */
	protected EyeRecord doEagerAction(final String action, Object... args) {
		String path = getPath(action);

		Map<String, String> map = HttpConnectionService.createParams(args);
		return get(path, map);
	}

	protected void doLoad(String function, Map<String, String> params) {
			try {
				String path = root + function;
				watch.mark();
				EyeRecord r = get(path, params);
				watch.report("got data");
				assert r != null : params + " should have returned results";
				getPage().setRecord(r);
				doLoad(r);
				watch.report("end-load");
				assert (!getPage().isNewRecord());
			} catch (Throwable e) {
				// errorOnLoad is set before rethrowing so the page knows its contents are
				// incomplete. Runtime errors are rethrown as they are; checked ones go through the
				// renderer's report.
				if (Env.getPage() != null) {
					Env.getPage().errorOnLoad = true;
				}
				if (e instanceof RuntimeException) {
					throw (RuntimeException) e;
				}

				throw Env.getRenderingService().report(e);
			}

	}

	/**
	 * Resets the view's flag even after an earlier error left it set, so refreshing is not
	 * disabled for good; any failure here is logged, never thrown.
	 */
	protected void ensureNotPreparingUpdate() {
		if (getPage() != null) {
			try {
				Object view = getPage().getWidget();
				if (view instanceof HasAccountView) {
					assert !((HasAccountView) view).isPreparingUpdate();
					// this is to ensure that if there was an error it did not
					// permantly disable refreshing.
					((HasAccountView) view).setPreparingUpdate(false);
				}
			} catch (Throwable extra) {
				Log.severe(extra);
			}
		}
	}

	protected EyeRecord get(String path, Map<String, String> params) {
		return ConnectionService.get().get(path, params);
	}

	@SuppressWarnings("unchecked")
	protected P getPage() {
		return (P) Env.getPage();
	}

	protected EyeRecord getUpdateRecord(String yaml, Map<String, String> args, String path) {
		ensureNotPreparingUpdate();
		EyeRecord r;
		// A null yaml turns the request into a GET with only the parameters.
		if (yaml != null) {
			r = put(path, yaml, args);
		} else {
			r = get(path, args);
		}
		return r;
	}

	@Override
	protected void init() {
		addDatums();
		if (getPage().getType() == null) {
			throw new IllegalStateException(getPage() + " must have a name");
		}

		// Every path built from root depends on this, so init must run before any load, save,
		// update or delete.
		root = getPage().dataPath + "Control/";

		checkIfUIThread();
	}

	protected EyeRecord put(String path, EyeRecord r, Map<String, String> args) {
		return ConnectionService.get().put(path, r, args);
	}

	protected EyeRecord put(String path, String yaml, Map<String, String> args) {
		return ConnectionService.get().put(path, yaml, args);
	}

	protected void submitAction(final String action, final EyeRecord r, final Map<String, String> args) {
		submitAction(action, r, args, null);
	}

	protected void submitAction(final String action, final EyeRecord r, final Map<String, String> args,
			final Runnable after) {
		get().runLazy(action, () -> {
            // Runs lazily on the current service. A server warning is reported; after runs on the
            // rendering thread only when the call succeeded, and errors are reported, not thrown.
            try {
                String path = getPath(action);
                EyeRecord result;
                if(r==null){
                	result=get(path,args);
                } else {
                    result=put(path, r, args);
                }
                String resultText= (String) result.get("user-warning-message");
                if (resultText!=null) {
                    Env.getRenderingService().report(resultText);
                }
                if (after!=null) {
                    Env.getRenderingService().runOnRenderingThread(after, false);
                }

            } catch (Throwable e) {
                Env.getRenderingService().report(e);
            }
        });
	}

	private void checkForWarning(EyeRecord record) {
		String message= (String) record.get("user-warning-message");
		if(message!=null) {
			// just for serverside issues.
			if (ExceptionUtil.containsClass(new Exception(), BatchUtil.class)) {
				Log.warning(message);
				return;
			}
			new LazyAction(){
				@Override
				public void run() {
					SwingRenderingService.get().userWarning(message);
				}					
			};
		}
		checkPlayVersion(record);
	}

	/**
	 * might want to make this not associated with populate nav. Otherwise,
	 * probably fine.
	 */
	private void checkPlayVersion(final EyeRecord record) {
		Object version=record.get("play-version");
		if (version!=null) {
            String playVersion= version.toString();
            if (!playVersion.equals(PLAY_VERSION_CHECKED) ) {
                String msg= "<HTML> Uh oh, your Stock Studio client is out of date.  We <b>HIGHLY</b> recommend you update your client. " +
                        "If you don't, Stock Studio may crash, be missing functionality or even force your computer to do the chicken dance. ";
                if (FileUtil.isMac()) {
                    msg+= "<br><br> Go to <a href='https://www.stockstudio.example/myaccount/'>My Account</a> to download a new version of Stock Studio";
                } else {
                    msg+= "<br><br> Normally, simply closing and re-running Stock Studio will trigger an update. " +
                            "If it doesn't, please download the new version at <a href='https://www.stockstudio.example/myaccount/'>My Account</a>";
                }

                ServiceEnv.report(msg);
                // Static, so the warning shows once per new server version across all service
                // instances, not on every populate.
                PLAY_VERSION_CHECKED =playVersion;
            }
		}
	}

	/**
	 * An action that already holds a "/" is a full path such as "PositionControl/saveNote";
	 * otherwise it is resolved under root. With a dataPath of "Foo", "delete" becomes
	 * "FooControl/delete".
	 */
	private String getPath(final String action) {
		String path;
		if (action.contains("/")) {
			path = action;
		} else {
			path = root + action;
		}
		return path;
	}

	/**
	 * Every path out of this method throws, so the first bad entry in populateBody ends the whole
	 * population. A stale service gets an Interupt, and Swing shows a report and then throws an
	 * Interupt. Any other rendering service gets the wrapped original error.
	 */
	private void handleInitError(final EyeRecord record, Throwable e) {
		Env.getPage().errorOnLoad = true;

		if (!isCurrent()) {
			// do error handling elsewhere?
			throw new Interupt(e);
	} if (RenderingService.get() instanceof SwingRenderingService) {
			RenderingService.get().report(e);
            Log.severe(e);

            if (AuthService.get().isDebuggingAccount()) {
                // warning - this can be overriden. must cal it early
                Env.getPage().setDirty(true);
                String path=autosave(record.toYaml());
                ClipboardUtil.copyToClipboard(path);
                SwingRenderingService.get().emergencyReport("Sorry, there was a data error loading your page. The autosave path has been copied to your clipboard");
            } else {
                ClipboardUtil.copyToClipboard("record id:"+Env.getPage().getRecordId());
                SwingRenderingService.get().emergencyReport("Sorry, there was a data error loading your page. " +
                        "\n Please contact support@stockstudio.example for more help. " +
                        "\nThe id of your strategy is "+Env.getPage().getRecordId()+" and has also been copied to your clipboard");
                NavService.get().goHome();
            }
			throw new Interupt();
		}
		throw ExceptionUtil.wrap(e);
	}

	private void markFieldAsClean() {
		for (Vodel vodel : Env.getMap()) {
			if (vodel instanceof DataVodel) {
				((DataVodel) vodel).setDirty(false);
			}
		}
	}

	private void setNote(String tickerId, String text) {
		Map<String, String> args = createLocalArgs();
		EyeRecord content = new EyeRecord();

		content.set("name", tickerId);
		content.set("description", text);
		submitAction(TASK_SAVE_NOTE, content, args);
	}

	public final class BacktestTask extends ServiceTask {
		private final EyeRecord updateRec;

		public BacktestTask(EyeService eyeService, String name, EyeRecord updateRec){
			super(eyeService, name);
			this.updateRec= updateRec;			
		}

		@Override
		protected void runTask() {
			assert isCurrent();
			String yaml;
			updateRec.set("updateArgs", TASK_BACKTEST);
			yaml = updateRec.toYaml();
			autosave(yaml);
			Map<String, String> args = createLocalArgs();
			String path = root + "backtest";
			EyeRecord r = getUpdateRecord(yaml, args, path);
			// Checked again after the server call, which can take long enough for the user to
			// cancel.
			if (isCancelling()) {
				return;
			}
			// A backtest that was cancelled, superseded or closed while waiting on the server
			// returns without touching the page.
			if (!isCurrent() || isClosed()) {
				return;
			}
			assert this == getTask(TASK_BACKTEST);
			populateFields(r);
		}
	}

}
