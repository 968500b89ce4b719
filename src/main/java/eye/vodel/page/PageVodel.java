package eye.vodel.page;

import com.jidesoft.utils.Lm;

import eye.EyeInfo;
import eye.page.stock.EyeRef;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.swing.menu.EyeWindowMenu;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.transfer.HttpConnectionService;
import eye.util.ExceptionUtil;
import eye.util.Interupt;
import eye.util.StopWatch;
import eye.util.event.HandlerRegistration;
import eye.util.logging.Log;
import eye.vodel.DataVodel;
import eye.vodel.FieldVodel;
import eye.vodel.Vodel;
import eye.vodel.common.StringVodel;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.common.screen.BreadCrumbsVodel;
import eye.vodel.common.screen.ButtonVodel;
import eye.vodel.common.screen.HeaderVodel;
import eye.vodel.event.DirtyVodelEvent;
import eye.vodel.service.RenderingService;
import eye.vodel.validation.VodelValidator;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.Preferences;

public abstract class PageVodel extends Vodel implements Runnable, DirtyVodelEvent.HasDirtyVodelHandlers {
	
	public static boolean globalSetupDone;

	public boolean updateOnReload;
	
	public static enum Mode {
		
		uiOnly(true, false),
		serverOnly(false, true),
		mock(false, false),
		full(true, true);

		public final boolean useUi;
		public final boolean useServer;

		private Mode(boolean useUi, boolean useServer) {
			this.useServer = useServer;
			this.useUi = useUi;
		}
	}
	
	/** 
	 * True when the page is in browsing mode (as opposed to edit mode).
	 */
	public boolean browsing=false;
	
	protected Env env;

	
	/** Breadcrumbs used to navigate the app's various screens */
	public BreadCrumbsVodel crumbs = new BreadCrumbsVodel();
	
	public HeaderVodel header;

	private final List<ButtonVodel> pageButtons = new ArrayList<ButtonVodel>();


	/** True if any data vodel is out-of-sync with the last thing saved **/
	private boolean dirty;
	
	private boolean outOfDate;
	
	private final List<VodelValidator> validators = new ArrayList<VodelValidator>();
	
	/** Run mode; mock is used for testing. */
	public Mode mode;

	
	// ----------------------------------------------------- persistent state
	private Long recordId;
	

	/** Allows you to pre-load data to save a query to the server */
	public transient EyeRecord recordData;

	public String dataPath;
	
	// -------------------------------------------------------------------------
	// state transients
	// -------------------------------------------------------------------------

	/**
	 * Set through setRendered; only counts while the page is live.
	 */
	private boolean rendered;
	
	/** Optional item to run when services are set up */
	public Runnable customizeServices;
	
	public Runnable onRender;

	private String initialDocks = "Overview";

	public final StopWatch pageWatch = new StopWatch("page", false);
	public boolean errorOnLoad;

	public Runnable onCreate;

	private boolean slave;

	public boolean dying;

	
	
	public PageVodel() {
		assert ! getClass().isAnonymousClass() : "Pages cannot be anoymous because newinstance won't work correctly:" + getClass().getName();
		setLocal(true);
	}

	@Override
	public HandlerRegistration addDirtyVodelHandler(DirtyVodelEvent.DirtyVodelHandler handler) {
		return super.addHandler(handler, DirtyVodelEvent.DirtyVodelHandler.class);
	}
	public void addPageButton(final ButtonVodel btn) {
		pageButtons.add(btn);
	}
	
	public void addValidator(VodelValidator validator) {
		validators.add(validator);
	}
	
	/**
	 * Asks the rendering service whether the page may be left; runs the callback if so.
	 */
	public void canLeavePage(final Runnable afterRunnable) {
		RenderingService.get().canLeavePage(afterRunnable);
		
	}
	public void clearRecord() {
		setRecordId((Long) null);
	}
	
	public AbstractApp getApp() {
		return DefaultApp.instance;
	}
	
	/**
	 * The default implementation looks in all local vodels and returns the saved data vodels.
	 * Subclasses may implement something different.
	 */
	public ArrayList<DataVodel> getData() {
		ArrayList<DataVodel> accum = new ArrayList<DataVodel>();
		// Only the local map is walked. Global vodels are asserted never to appear in it.
		for (Vodel m : Env.getMap()) {
			assert ! m.isGlobal() : m + " is global but also listed in the local map";
			if (m instanceof DataVodel) {
				DataVodel dv = (DataVodel) m;
				if (dv.isSaved()) {
					accum.add(dv);
				}
			}
		}
		return accum;
	}
	
	public String getHtmlOverview() {
		return null;
	}
	public String getInitialDocks() {
		return initialDocks;
	}
	
	public <T> T getMeta(final String key) {
		final FieldVodel value = (FieldVodel) Env.get(key);
		// Unchecked cast. A wrong T fails at the caller with a ClassCastException, and a key bound
		// to a non-FieldVodel fails here.
		return (value == null) ? null : (T) value.getValue();
	}
	public List<ButtonVodel> getPageButtons() {
		return pageButtons;
	}
	
	public Long getRecordId() {
		return recordId;
	}
	
	
	public abstract EyeType getRecordType();
	
	/** Grabs everything after the final ':' if there is one */
	public String getSimpleLabel() {
		// Example: "Edit: Invoice 7" gives "Invoice 7". A null label gives the class name plus "
		// instance", so this version never returns null.
		String label = getLabel();
		if (label == null) {
			return getClass().getName() + " instance";
		} else if (label.contains(":")) {
			int i = label.lastIndexOf(":");
			label = label.substring(i + 1).trim();
		}
		return label;
	}
	public String getTitle() {
		String label = getRecordType().label();
		String out = getSimpleLabel();
		// With the getSimpleLabel above this never triggers. It guards overrides that may return
		// null.
		if (out == null) {
			return out;
		}
		// Example: simple label "Smith" with type label "Order" gives "Smith Order", while "New
		// Order" stays as it is.
		if (! out.endsWith(label)) {
			out += " " + label;
		}
		return out;
	}
	/**
	 * Don't let jidesoft nag us later! Also turn off stupid warnings.
	 */
	public void globalSetup() {
		if (globalSetupDone) {
			return;
		}
		// System.err is swapped for a stream that drops every byte while the user preferences node
		// is first created, so anything that call prints to standard error is lost. The finally
		// block puts the real stream back even if the call throws.
		PrintStream real = System.err;

		try 
		{

		PrintStream stream = new PrintStream (new OutputStream() {
			@Override
			public void write (int b)  {
			}
		});

		System.setErr(stream);

		Preferences.userNodeForPackage( getClass() );

		stream.close();

		}
		finally 
		{
		System.setErr(real);
		}
		Log.info("Starting EyeClient \n" + EyeWindowMenu.getVersionInfo() );
		// Set only after the stream is restored and the start-up line is logged. An exception from
		// the preferences call skips this line, so the next run tries the setup again.
		globalSetupDone = true;
		Lm.verifyLicense("examplecorp", "data eyes", "LICENSE_KEY_PLACEHOLDER");
	}
	/**
	 * A page is current if it is the page in Env and it is not dying.
	 */
	@Override
	public boolean isCurrent() {
		return (Env.getPage() == this) && (! dying);
	}
	public boolean isDirty() {
		return dirty;
	}
	public boolean isNewRecord() {
		// New only when there is neither an id nor preloaded recordData.
		return (getRecordId() == null) && (recordData == null);
	}
	public boolean isOutOfDate() {
		return outOfDate;
	}
	
	/**
	 * Are the vodels currently rendered. While the page could be rendered to many actual things,
	 *  the internal logic sees it as just one rendering.
	 */
	public boolean isRendered() {
		// A page that is no longer live reports not rendered, even if the flag is still true.
		return isLive() && rendered;
	}
	/** Slave pages are those somehow attached to a parent, and the parent needs to refresh just this page */
	public boolean isSlave() {
		return slave;
	}

	
	/**
	 * Kill this page unless it is already killed.
	 */
	@Override
	public void kill(final boolean recurseChildren) {
		if (this.killed) {
			return;
		}
		Log.config("Kill Page " + toHandle(),  "memory");
		super.kill(recurseChildren);
	}
	
	/**
	 * Creates a new instance of this page for the given record and runs it in place of this one.
	 */
	public final PageVodel load(Long id) {
		PageVodel newPage = newInstance(true);
		newPage.setRecordId(id);
		reload(newPage);
		return newPage;
	}
	
	/** Creates a fresh instance of this page's class; copyCrumbs copies the breadcrumbs over. */
	public PageVodel newInstance(boolean copyCrumbs) {
		try {
			assert ! isDead();
			// This needs an accessible no-argument constructor. That is why the constructor
			// rejects anonymous subclasses.
			final PageVodel out =  getClass().newInstance();
			// Preloaded recordData is never carried over. Without a record id the new page counts
			// as a new record.
			out.recordData = null;
			if (copyCrumbs) {
				out.crumbs.copyFrom(this);
			}
			return out;
		} catch (InstantiationException | IllegalAccessException e) {
			throw ExceptionUtil.wrap(e);
		}
	}
	
	public final PageVodel newInstance(final Long id) {
		final PageVodel out = newInstance(true);
		// The field is assigned directly, so setRecordId's positive-id assertion is not applied
		// here.
		out.recordId = id;
		return out;
	}

	public void onLoadRecord() {
		
		setDirty(false);
		setOutOfDate(false);
		pageWatch.report("Loding done", false);
	}
	public void onRender() {
		assert isRendered();
		
		pageWatch.report("Rendering done", false);
	}
	/** Simple way to reload without clearing services. */
	public final PageVodel reload() {
		return reload(false);
	}
	/**
	 * Reload an existing page with the same record. If clearServices is set the
	 *  environment is cleared first; otherwise the crumbs are copied over.
	 *  On failure the environment is cleared and the record is loaded again shortly after.
	 */
	public PageVodel reload(boolean clearServices) {
		try {
			slave = false;
			if (clearServices) {
				final PageVodel out = newInstance(false);
				out.setRecordId(recordId);
				// The old page is killed and the environment cleared before the new page runs. The
				// asserts check that the new page is still live and that no environment is left,
				// so run() starts from nothing.
				Env.get().killPage();
				Env.clear();		
				assert out.isLive();
				assert Env.get() == null;
				out.run();
				return out;
			} else {
				final PageVodel out = newInstance(true);
				out.setRecordId(recordId);
				reload(out);
				return out;
			}
		} catch (final Throwable e) {
			// Any failure is reported and the environment is cleared. Errors from clearing are
			// ignored so they do not replace the first one. load(recordId) is then retried on a
			// timer thread after 100 ms, while the caller still gets an Interupt wrapping the
			// original error.
			ServiceEnv.report(e);
			try {
				Env.clear();
			} catch (final Throwable clearError) {
				// ignore
			}
			(new Timer()).schedule(
					new TimerTask() {
						public void run() {
							load(recordId);
						}
					}, 100);
			throw new Interupt(e);
		}
	}
	// --------------------------------------------------------------- Rendering
	/** Kills the current page and runs the given one in its place. */
	public final void reload(PageVodel page) {
		try {
			// A failure to kill the old page is only logged, so the new page still runs.
			Env.get().killPage();
		} catch (Throwable e) {
			Log.warning(e);
		}
		
		page.run();

	}

	public void removeValidator(VodelValidator v) {
		validators.remove(v);
	}

	public void report(Throwable e) {
		Env.getRenderingService().report(e);
	}

	public void reportMemory() {
		Runtime rt = Runtime.getRuntime();
		NumberFormat fmt = NumberFormat.getInstance();
		StringBuilder sb = new StringBuilder();
		long max = rt.maxMemory();
		long allocated = rt.totalMemory();
		long free = rt.freeMemory();

		sb.append("free memory: " + fmt.format(free/1024) + "<br/>");
		sb.append("allocated memory: " + fmt.format(allocated/1024) + "<br/>");
		sb.append("max memory: " + fmt.format(max/1024) + "<br/>");
		// Values are in KB. Total free is free plus the part of max not yet allocated, e.g. 100 MB
		// free, 256 MB allocated and 1024 MB max give 868 MB.
		sb.append("total free memory: " +
				fmt.format((free + (max - allocated))/1024) + "<br/>");		

	}
	
	/** 
	 * Performs the global setup and then runs the page. When called on the event thread
	 *  the work is submitted elsewhere and skipped if the page is no longer live.
	 */
	public final void run() {
		globalSetup();
		assert ! isRendered();
		// On the event thread the page work is handed to Env.submit instead of running there. The
		// page may be killed before that work starts, hence the isLive check. When
		// SUPRESS_EVENT_THREAD_WARNING is set, doRun runs directly on the calling thread.
		if (Env.isEventThread() && ! HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING) {
			Env.submit( () -> {
				if (isLive()) {
					// doRun assigns the header, so a non-null header here would mean this page has
					// already run.
					assert header == null;
					doRun();
				} else {
					Log.config(PageVodel.this + " is dead, so not running page", "control.flow");
				}

			});
		} else {
			doRun();
		}
	}
		
	public final void runMock() {
		mode = Mode.mock;
		// These are static flags on EyeService, so they stay off for any page run later.
		EyeService.USE_ASYNC = false;
		EyeService.USE_LAZY_INIT = false;
		run();
	}
	public void setDirty(boolean isDirty) {
		// Only a real change logs and fires a DirtyVodelEvent. Setting the same value twice fires
		// once.
		if (isDirty != dirty) {
			Log.config(() -> {
				  if (isDirty) {
					  return "Page is dirty";
				  } else {
					  return  "Page is set to clean";
				  }
			} , "dirty");
			dirty = isDirty;
			new DirtyVodelEvent().fireOn(this);
		}
	}

	public void setInitialDocks(String str) {
		initialDocks = str;
	}
	
	public void setMeta(final String key, final String value) {
		Env.get();
		StringVodel meta = (StringVodel) Env.get(key);
		if (meta == null) {
			assert value instanceof String;
			meta = add(new TextBoxVodel(key));
		}
		meta.setValue(value, true);
	}
	public void setOutOfDate(boolean isOutOfDate) {
		// refresh("out_of_date", ...) is called only when the value actually changes.
		if (outOfDate != isOutOfDate) {
			Log.config("Set out of date:" + isOutOfDate, "server.update");
			outOfDate = isOutOfDate;
			refresh("out_of_date", outOfDate);
		}
	}

	public final void  setRecord(final EyeRecord r) {
		setRecordId(r.getId());
		if (r.getLabel() != null) {
			setLabel(r.getLabel());
		}
	}
	
	public final void setRecord(final EyeRef ref) {
		setRecordId(ref.getRecordId());
		setLabel(ref.recordLabel);
	}
	public void setRecord(final PageVodel v) {
		setRecordId(v.getRecordId());
		recordData = v.recordData;
	}
	
	
	public void setRecordId(final Long newId) {
		// Ids must be null or positive. Zero or negative fails only when assertions are enabled.
		assert newId == null || newId > 0 : "Record id is not a legit number";
		this.recordId = newId;
	}
		
	public void setRendered(boolean rendered) {
		this.rendered = rendered;
		// The onRender() hook runs on every switch to true. The onRender Runnable runs once and is
		// then cleared. Setting false only clears the flag.
		if (this.rendered) {
			onRender();
			if (onRender != null) {
				onRender.run();
				onRender = null;
			}
		}
	}
	public void setSlave(boolean isSlave) {
		slave = isSlave;
	}
	
	public String toHandle() {
		if (getLabel() != null)  {
			return getLabel() + " " + getType();
		} else if (getTitle() != null)  {
			return getTitle() + " " + getType();
		} else if (getName() != null)  {
			return getName() + " " + getType();
		} else {
			return toString();
		}
	}
	
	public String toString() {
		return getClass().getSimpleName();
	}
	/**
	 * @return  an error message if there are 1+ vodels that are invalid or null otherwise
	 */
	public String validate() {
		return validate(getData());
	}
	
	public final String validate(List<DataVodel> data) {
		// Returns the first message in list order. Later vodels are not checked once one fails.
		for (DataVodel v: data) {
			String msg = v.validate();
			if (msg != null) {
				return msg;
			}
		}
		return null;
	}
	
	protected void checkEventThreadPage() {
		assert HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING || ServiceEnv.assertNotUIThread();
	}
	/**
	 * Configures the page for the given environment and mode.
	 */
	protected abstract void conf(final Env env, final Mode mode) ;
	
	protected HeaderVodel createHeader() {
		return new HeaderVodel();
	}
	protected abstract void createVodel();
	
	protected void doConfigure() {
	}
	
	protected void doRestore() {
		assert isRendered();
	}
	
	protected  void doRun() {
		assert ! isRendered();
		checkEventThreadPage();
		
		reportMemory();
		pageWatch.reset();
		doConfigure();
		if (! EyeInfo.TESTING) {
			Log.info("Started " + getName()); 
		}

		// A mode set earlier, for example by runMock, is kept. Only an unset mode becomes full.
		if (mode == null) {
			mode = Mode.full;
		}
		
		pageWatch.report("Configuration done", false);
		
		// The page is placed in Env before services are customised and awaited. The header and
		// vodels are created only after all service inits are complete.
		Env.setPage(this);
		if (customizeServices != null) {
			customizeServices.run();
		}

		pageWatch.report("Services set up", false);
	
		// wait for all services to finish initializing
		Env.get().waitForInits();
		pageWatch.report("Services complete", false);
		

		header = createHeader();
		if (header != null) {
			add(header);
		}
		
		createVodel();
		// Cleared after one use so a later run does not repeat it.
		if (onCreate != null) {
			onCreate.run();
			onCreate = null;
		}
		pageWatch.report("Vodels created", false);		
		
		normalize();
		crumbs.normalize();
		pageWatch.report("Normilization done", false);
		
		loadData();

		
		if (Log.isConfig( "vodel")) {
			Log.config("Vodels:\n" + toPrettyString(), "vodel");
		}

		
		// rendering
		if (isLive()) {
			
			RenderingService.get().ready();
			pageWatch.report("Rendering began", false);
			env.rendering = true;
			RenderingService.get().renderPage();
			pageWatch.report("Init Rendering done", false);
		}
	}
	
	@Override
	protected String getTypeSuffix() {
		if (getClass() == PageVodel.class) {
			return "Vodel";
		} else {
			return "Page";
		}

	}
	protected List<VodelValidator> getValidators() {
		return validators;
	}
	protected void loadData() {
			// Preloaded recordData wins over recordId and saves a server query. With neither, the
			// page is treated as a new record.
			if (recordData != null)  {
				Env.getDataService().doLoad(recordData);
			} else if (getRecordId() != null) {
				try  {
					Env.getDataService().load(getRecordId());
				} catch (Exception e) {
					if (getRecordId() == null)  {
						Log.severe("While loading a page,  fatal error", e);
					} else {
						Log.severe("While loading " + getRecordId() + " fatal error", e);
					}
					throw ExceptionUtil.wrap(e);
				}
			} else {
				onNewRecord();
			}
	}
	protected void onLoadError(Exception e) {
		String msg ="Cannot load the data you requested. This is not your fault and you should e-mail support with the stack trace below to figure out why this horrible thing has happened to you. \n\n In the meantime, we reset your page. So don't save if the old information was important to you" +
				"\n\n\n\n";
		msg += ExceptionUtil.toStringWithStackTrace(e);
		Env.getRenderingService().report(msg);
		// Only a page with an id or preloaded data is replaced, by a blank page for the same
		// class.
		if (! isNewRecord()) {
			load(null);
		}
	}
	protected void onNewRecord() {
	}
	
	


}
