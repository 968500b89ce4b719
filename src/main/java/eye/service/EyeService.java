/*
 * Runs a service's lifecycle around a map of named locks. start creates that map once, registers
 * the locks, and runs init either as a submitted task or inline under the init lock. ready blocks
 * callers until the init lock is marked completed. Each MyLock pairs a Guava Monitor with a
 * completed flag and the task currently holding it, and cancel, close and getTasks work through
 * those locks. Runnables passed to addPending wait until the service is ready, and init errors are
 * stored so that later ready calls throw; start must run before ready.
 */
package eye.service;

import com.google.common.util.concurrent.Monitor;

import eye.util.ExceptionUtil;
import eye.util.HasType;
import eye.util.Interupt;
import eye.util.LoginEx;
import eye.util.ObjectUtil;
import eye.util.ReflectUtil;
import eye.util.StopWatch;
import eye.util.UserException;
import eye.util.logging.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Does NOT contain any specific EYE logic. Used in both server mode and client (UI thread) mode.
 * <p>
 * <b> Do not use System.out anywhere - everything must go through eye.util.Log</b>
 * <p>
 * To read the current task on a service do "if locks.get(UPDATE).isLockedByCurrent()"
 * <p>
 * Use {@link ReflectUtil#getCallingMethodHandle} to understand why a particular EyeService is being called
 */
public abstract class EyeService implements HasType {

	/**
	 * This is a static switch; USE_LAZY_INIT copies its value when the class initializes, so
	 * changing USE_ASYNC later does not change USE_LAZY_INIT.
	 */
	public static boolean USE_ASYNC = true;

	/**
	 * If false, then init always runs eagerly in start
	 */
	public static boolean USE_LAZY_INIT = USE_ASYNC;

	public static final String TASK_UPDATE = "update!";
	//The lock which is completed once init has finished
	public static final String TASK_INIT = "init";
	public static final String TASK_SAVE = "save";
	/**
	 * Name of the lock that runPending uses, so all queued runnables run as one task.
	 */
	private static final String TASK_PENDING = "pending";

	/**
	 * Holds the runnables deferred by addPending until the service is ready; runPending drains it
	 * and then sets it back to null.
	 */
	private List<Runnable> pendingTasks;
	/**
	 * Stays null until start runs, and isStarting and isReady treat null as not started. Each
	 * MyLock adds itself here in its constructor.
	 */
	private ConcurrentHashMap<String, MyLock> locks;

	public boolean DEBUG = false;
	protected boolean optionalService = false;
	private boolean closeTriggered;

	private Preferences sysPrefs;

	/**
	 * Per-instance opt-in: init runs lazily only when this and both static flags are true.
	 */
	public boolean useLazyInit;

	public void addPending(Runnable runnable) {
		// Runs at once when ready. isUpdated returns isReady here, so the two checks differ only
		// when a subclass overrides isUpdated.
		if (isReady() && isUpdated())
			runnable.run();
		else {
			if (pendingTasks == null)
				pendingTasks = new ArrayList();
			pendingTasks.add(runnable);
		}
	}

	public void assertReady() {
		assert isReady() : this + " should be ready";
	}

	public void cancel() {
		// Cancels the current task of every lock; if one cancel fails, the error is logged and the
		// loop continues.
		List<ServiceTask> values = getTasks();
		for (ServiceTask task : values) {
			try {
				Log.fine("In " + getName() + " start task cancel " + task, "control.flow");
				task.cancel();
				Log.fine("In" + getName() + " finish task cancel " + task, "control.flow");
			} catch (Exception e) {
				Log.config(e, "control.flow");
			}
		}
	}

	public void cancel(String taskKey) {
		// Unknown keys, and locks with no current task, are ignored.
		MyLock lock = locks.get(taskKey);
		if (lock == null)
			return;
		ServiceTask task = lock.current;
		if (task != null) {
			config("canceling " + task);
			task.cancel();
		}
	}

	public void config(Callable<String> value) {
		// The Callable is only called when config logging is on, so building the message costs
		// nothing otherwise; an exception from it is logged as severe, not thrown.
		if (Log.isConfig(catName)) {
			try {
				Log.config(value.call(), catName);
			} catch (Exception e) {
				Log.severe(e);
			}
		}
	}

	public void config(Object... msg) {
		if (Log.isConfig(catName))
			Log.config(ObjectUtil.format(msg), catName);
	}

	public void fine(Callable<String> value) {
		if (Log.isFine(catName)) {
			try {
				Log.fine(value.call(), catName);
			} catch (Exception e) {
				Log.severe(e);
			}
		}
	}

	public void fine(Object... msg) {
		if (Log.isFine(catName))
			Log.fine(ObjectUtil.format(msg), catName);
	}

	/**
	 * Mark as final because this prevents us from having to write too many checks in {@link #ready()}
	 */
	public final boolean isReady() {
		// The service is not ready when closed, before start, or before addLocks has registered
		// any lock. Otherwise readiness is the completed flag of the init lock, which unlock sets.
		if (isClosed() || (locks == null) || (locks.size() == 0))
			return false;
		return getLock(TASK_INIT).completed;
	}

	public boolean isStarting() {
		return (locks != null);
	}

	/**
	 * Waits for the init task to complete if it has not completed yet.
	 */
	public <T extends EyeService> T ready() {
		// checkForClose runs first, so a failed or closed service throws before any waiting.
		checkForClose();
		if (locks == null)
			throw new IllegalStateException(this + " was not started");
		if (!isReady()) {
			// Asserts that the waiting thread is not the UI thread before blocking.
			checkIfUIThread();
			MyLock lock = locks.get(TASK_INIT);
			configControl("Waiting for task ");

			// Waits up to five minutes; on timeout, waitForComplete throws an Interupt.
			lock.waitForComplete();
			configControl("Finished Waiting for: " + this);
			if (!isReady()) {
				Log.warning(this + " should have been ready!");
				assert isReady();
			}
		}
		return (T) this;
	}

	public Interupt report(Throwable e) {
		ServiceEnv.get().report(e);
		return new Interupt(e);
	}

	public void runLazy(String name, final Runnable r) {
		// Resets completed so that waiters on this lock block again until the new task unlocks it;
		// the task submits itself in its constructor.
		MyLock lock = getLock(name);
		lock.completed = false;
		new RunnableServiceTask(name, r);

	}

	public void runPending() {
		if (pendingTasks != null) {
			assert isReady();
			runLazy(TASK_PENDING, () -> {
	         Log.fine("Pending tasks for Finished " + getName(), "control.flow");
	         // Drains in insertion order, removing each runnable before it runs.
	         while ((pendingTasks != null) && (pendingTasks.size() > 0)) {
	         	pendingTasks.remove(0).run();
	         }
	         pendingTasks = null;
         });
		}
	}

	public void setLogLevel(Level level) {
		Log.setLevel(catName, level);
	}

	public void setSysPrefs(Preferences sysPrefs) {
		this.sysPrefs = sysPrefs;
	}

	public void setSystemKey(String key, String value) {
		// Removes the key first, so a null value deletes it. Only a non-null value is stored and
		// flushed, and a flush failure is wrapped as unchecked.
		getSysPrefs().remove(key);
		if (value != null) {
			getSysPrefs().put(key, value);
			try {
				getSysPrefs().flush();
			} catch (BackingStoreException e) {
				throw ExceptionUtil.wrap(e);
			}
		}
	}

	/**
	 * <p>
	 * The crux of starting a service. This runs it only once (the first time)
	 */
	public void start(final ServiceEnv env) {
		// A non-global service that does not implement IsLocalService is only logged, not
		// rejected.
		if (!isGlobalService()) {
			if (!(this instanceof IsLocalService))
				Log.severe(this + " should  either be global or implement IsLocalService");
		}
		// An unsynchronized check handles the common repeat call. The check is repeated inside the
		// synchronized block, so only one thread creates the map and goes on to init.
		if (locks != null) {
			info(this + " is already starting, so returning");
			return;
		}

		synchronized (this) {
			if (locks != null) {
				info(this + "  had a race condition starting, so returning");
				return;
			}

			locks = new ConcurrentHashMap();
		}
		// Preferences are kept per concrete class, in a user-root node named by the simple class
		// name.
		setSysPrefs(Preferences.userRoot().node(getClass().getSimpleName()));
		// The locks must exist before init starts, since both paths look up TASK_INIT in the map.
		addLocks();

		// On the lazy path, init runs in a ServiceTask named TASK_INIT and readiness follows that
		// task's lock. On the eager path, this thread locks the init lock by hand.
		if (useLazyInit && USE_LAZY_INIT && USE_ASYNC) {
			config("Prepare for lazy Init " + this);
			ServiceTask task = new ServiceTask(this, TASK_INIT) {
				@Override
				protected void runTask() {
					String message = "Start lazy init " + EyeService.this + " with code " + EyeService.this.hashCode()
					      + " global:" + EyeService.this.isGlobalService();
					EyeService.this.config(message);
					try {
						EyeService.this.watch.report("Start lazy init");
						EyeService.this.watch.reset();
						EyeService.this.init();
						EyeService.this.watch.report("Finished lazy init");
					} catch (Throwable e) {
						// Failures go to handleInitException, which records them so that later
						// ready calls throw through checkForClose.
						EyeService.this.handleInitException(e);
					}
					EyeService.this.config("End lazy init " + EyeService.this);
				}
			};
			config("Submitting task " + this);
			task.submit();
			config("Finished launching start " + this);

		} else {
			config("Start eager Init " + this);
			// manualLock does not set current, so cancel and getTasks do not see the eager init.
			getLock(TASK_INIT).manualLock();
			try {
				watch.report("Starting actual init");
				watch.reset();
				init();
				watch.report("Finished init (eager)");
			} catch (Throwable e) {
				handleInitException(e);
			} finally {
				config("End eager Init " + EyeService.this);
				// unlock sets completed, so isReady becomes true even when init threw; errorOnInit
				// then makes checkForClose throw.
				getLock(TASK_INIT).unlock();
			}
		}

	}

	@Override
	public String toString() {
		String name = getClass().getSimpleName();
		if (isGlobalService())
			name += "(global)";
		return name;
	}

	/**
	 * by default there are 4 locks. Subclasses can override to add additional locks.
	 */
	protected void addLocks() {
		// Each constructor registers its lock in the map; isReady and ready need the init lock to
		// be there.
		new MyLock(TASK_INIT);
		new MyLock(TASK_UPDATE);
		new MyLock(TASK_SAVE);
		new MyLock(TASK_PENDING);
	}

	/**
	 * throws if init failed or the service was closed
	 */
	protected void checkForClose() {
		// An optional service aborts with an Interupt. Any other service is removed from the
		// environment, then rethrows a stored UserException as it is, or else an
		// IllegalStateException.
		if (isErrorOnInit()) {
			
			if (optionalService) {
				String msg = "Aborting " + this + " as it's optional and had an error";
				Log.info(msg);
				throw new Interupt(msg);
			}
			ServiceEnv env = ServiceEnv.get();
			if (env != null)
				try {
					env.removeService(this);
				} catch (Throwable t) {
					//nothing we can do
				}
			if (errorOnInit instanceof UserException)
				throw (UserException) errorOnInit;
			throw new IllegalStateException(
               this + " had an error on startup. Please restart your client, and if that doesn't work, send us an e-mail");
		}
		if (isClosed()) {
			ServiceEnv.get().removeService(this);
			String msg = this + " has been closed, so aborting current task";
			Log.info(msg, "control.flow");
			throw new Interupt(msg);
		}

	}

	protected void checkIfUIThread() {
		ServiceEnv.assertNotUIThread();
	}

	/**
	 * Throw error if task is canceling
	 */
	protected void checkStatus(ServiceTask serviceTask) {
		// Checks closed, then cancelling, then done; a closed service also marks the task as
		// cancelled before throwing.
		if (this.isClosed()) {
			serviceTask.ensureCanceled();
			throw new Interupt("Cannot run " + serviceTask + "  on closed service");
		}
		if (serviceTask.isCancelling()) {
			throw new Interupt("Someone canceled " + serviceTask);
		}
		if (serviceTask.isDone())
			throw new Interupt("This task is already done");

		assert ServiceEnv.assertNotUIThread();

	}

	protected void debug(Runnable run) {
		if (isDebug())
			run.run();
	}

	protected void debug(String msg) {
		Log.fine(msg, catName);
	}

	/**
	 * cancels all current tasks
	 */
	protected void doClose() {
		config("Close Triggered");
		closeTriggered = true;
		ArrayList<ServiceTask> taskList = getTasks();
		for (ServiceTask task : taskList) {
			task.cancel();
		}
		config("Close Finished");
	}

	protected Future doSubmitEager(ServiceTask task) {
		task.run();
		return null;
	}

	protected Future doSubmitLazy(ServiceTask task) {
		return ServiceEnv.executor.submit(task);
	}

	protected void fine(String msg) {
		Log.fine(msg, catName);
	}

	protected void handleInitException(Throwable e) {

		// The error is stored before any rethrow, so checkForClose sees it even when this method
		// throws.
		errorOnInit = e;

		// A LoginEx always propagates. After close, errors are only logged, and an Interupt is not
		// logged at all. Otherwise, critical services raise a fatal error, and others are
		// reported, with optional ones rethrowing.
		if (e instanceof LoginEx)
			throw (LoginEx) e;
		if (closeTriggered) {
			if (!(e instanceof Interupt)) {
				Log.warning(this.getName() + " got " + ExceptionUtil.getMessage(e)
				      + " after close was triggered. Why?");

			}
		} else {

			if (isCritical())
				ServiceEnv.fatalError(new UserException("Could not start " + this, e));

			else {
				ServiceEnv.adminReport(e);
				if (optionalService)
					throw ExceptionUtil.wrap(e);
				ServiceEnv.report("Sorry, there was a problem starting " + getName());
			}

		}
	}

	protected abstract void init();

	protected boolean isDebug() {
		return Log.isFine(catName);
	}

	protected boolean isErrorOnInit() {
		return errorOnInit != null;
	}

	/**
	 * Called when task gets an exception. Rethrow so that outer task knows.
	 */
	protected void onThrowable(Throwable thrown) {
		// An Interupt passes through unchanged; any other throwable goes to report, which sends it
		// to the environment and wraps it in an Interupt.
		if (thrown instanceof Interupt)
			throw (Interupt) thrown; //this is perfectly normal
		throw report(thrown);
	}

	protected void setGlobalService(boolean global) {
		this.globalService = global;
	}

	public boolean isClosed() {
		return closed;
	}
	
	public boolean isCloseTriggered() {
		return closeTriggered;
	}

	/**
	 * Whether a failure during init is fatal for the application
	 */
	public boolean isCritical() {
		return true;
	}

	/**
	 * Services that are not global must implement IsLocalService, as checked in
	 * {@link EyeService#start(ServiceEnv)}
	 */
	public boolean isGlobalService() {
		return globalService;
	}

	public boolean isUpdated() {
		return isReady();
	}

	public final void close() {
		try {
			if (!isClosed()) {
				// doClose cancels tasks only if start has run. closed is set afterward, and any
				// error is logged rather than thrown.
				if (isStarting())
					doClose();
				closed = true;
			}
		} catch (Throwable e) {
			Log.severe("While closing " + this + " got the following error", e);
		}
	}

	MyLock getLock(ServiceTask task) {
		return getLock(task.getName());
	}

	MyLock getLock(String key) {
		MyLock lock = locks.get(key);
		// A missing lock is reported, looked up again, and then created and put only if still
		// absent.
		if (lock == null) {
			//rare this could be null by the time we get here
			ServiceEnv.adminReport(
               new IllegalStateException(this.getName() + " " + key + " missing. Current keys are " + locks.keySet()));
			lock = locks.get(key);
			if (lock == null) {
				lock = new MyLock(key);
				lock = locks.putIfAbsent(key, lock);
			}

		}

		return lock;

	}

	ArrayList<ServiceTask> getTasks() {
		ArrayList l = new ArrayList<>();
		// Collects the current task of each lock, skipping idle locks.
		for (MyLock lock : locks.values()) {
			if (lock.current != null)
				l.add(lock.current);
		}
		return l;
	}

	private Throwable errorOnInit;
	private boolean globalService;
	/**
	 * Field initializers run before subclass constructors, so toString here sees globalService as
	 * false, and the watch name never has "(global)".
	 */
	public StopWatch watch = new StopWatch(toString(), false);
	protected String catName = ServiceUtil.getCat(getClass());
	private boolean closed;

	private Preferences getSysPrefs() {
		return sysPrefs;
	}

	@Override
	public final String getType() {
		return ServiceUtil.getDefaultTypeName(getClass());
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	public Float getSystemFloat(String key) {
		String value = getSystemKey(key);
		if (value == null)
			return null;

		return Float.valueOf(value);
	}

	public String getSystemKey(String key) {
		return sysPrefs.get(key, null);
	}

	public ServiceTask getTask(String key) {
		// Returns the task holding the named lock, or null when that lock is idle.
		return locks.get(key).current;
	}

	public void info(String msg) {
		Log.info(msg, catName);
	}

	void configControl(String output) {
		// Checks the level first, so the caller lookup is skipped when control.flow config logging
		// is off.
		if (Log.isLoggable(Level.CONFIG, "control.flow"))
			Log.config(
               output + " on " + this + " called from " + ReflectUtil.getCallingMethodHandle("eye.service."),
               "control.flow");
	}

	void fineControl(String output) {
		if (Log.isLoggable(Level.FINE, "control.flow"))
			Log.fine(
               output + " on " + this + " called from " + ReflectUtil.getCallingMethodHandle("eye.service."),
               "control.flow");
	}

	/**
	 * Pairs a Guava Monitor with a completed flag that the finished guard reads. current is the
	 * task holding the lock; lock sets it and unlock clears it.
	 */
	public class MyLock {
		public String name;
		private Monitor lock;
		private Monitor.Guard finished;
		public ServiceTask current;
		public boolean completed;

		/**
		 * Registers itself in the service's locks under the given name.
		 */
		public MyLock(String name) {
			this.name = name;
			// Registers in the outer service's map, which must already exist; start creates it
			// before addLocks runs.
			locks.put(name, this);
			lock = new Monitor();
			finished = new Monitor.Guard(lock) {
				@Override
				public boolean isSatisfied() {
					return completed;
				}
			};
		}

		public boolean hasQueuedThreads() {
			return lock.hasQueuedThreads();
		}

		public boolean isLocked() {
			return lock.isOccupied();
		}

		public boolean isLockedByCurrent() {
			return lock.isOccupiedByCurrentThread();
		}

		public void lock(ServiceTask task) {
			try {
				assert task != null : EyeService.this + " should not be trying to lock a null task";
				// Waits at most five minutes to enter; a timeout or an interruption becomes an
				// Interupt.
				boolean result = lock.enterInterruptibly(5, TimeUnit.MINUTES);
				if (!result)
					throw new Interupt("Could not acquire lock for " + this + " in 5 minutes");
				current = task;
				config("aquired lock " + this + " for ", task);
			} catch (InterruptedException e) {
				EyeService.this.configControl(e.getMessage());
				throw new Interupt(e);
			}
		}

		public void manualLock() {
			try {
				lock.enterInterruptibly(5, TimeUnit.MINUTES);
				config("manual lock of " + this);
			} catch (InterruptedException e) {
				EyeService.this.configControl(e.getMessage());
				throw new Interupt(e);
			}
		}

		@Override
		public String toString() {
			return name + " of " + EyeService.this.getName();
		}

		public void unlock() {

			assert lock.isOccupied() : (this + " should be locked");
			config("unlock " + this);
			// completed is set before leaving, so threads waiting on the finished guard can enter
			// once the monitor is released.
			completed = true;
			current = null;
			try {
				// When another thread holds the monitor, it is replaced with a fresh Monitor
				// instead of being left.
				if (lock.isOccupiedByCurrentThread())
					lock.leave();
				else {
					Log.warning("Unlocking " + this + " in a different thread. This is not ideal.");
					lock = new Monitor();
				}
			} catch (Throwable e) {
				ServiceEnv.adminReport(e);
			}
		}

		public void waitForComplete() {
			// Returns at once when already complete. Otherwise it enters the monitor only once
			// completed is true, then releases it through unlock.
			if (completed)
				return;
			try {
				config("waiting for" + this);
				if (!lock.enterWhen(finished, 5, TimeUnit.MINUTES))
					throw new Interupt("Could not complete " + this + " in 5 minutes");
				checkForClose();
				unlock();
			} catch (InterruptedException e) {
				EyeService.this.configControl(e.getMessage());
				throw new Interupt(e);
			} finally {
				if (isLockedByCurrent())
					unlock();
			}
		}
	}

	public class RunnableServiceTask extends ServiceTask {
		private final Runnable content;

		/**
		 * The task submits itself on construction, so creating one is enough to run it; runLazy
		 * relies on this.
		 */
		public RunnableServiceTask(String name, Runnable content) {
			super(EyeService.this, name);
			this.content = content;
			assert content != null;
			submit();
		}

		@Override
		public String toString() {
			return getName() + ":" + content.toString();
		}

		@Override
		protected void runTask() {
			content.run();
		}
	}

}
