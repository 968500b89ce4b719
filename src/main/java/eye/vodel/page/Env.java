/*
 * Holds the client context for one page: the page itself, a name-to-vodel map of the vodels
 * registered for it, per-prefix counters for generated names, and a static map of global vodels
 * shared by every page. setPage is the usual entry: it first cleans up another page that is still
 * current, then either builds a new Env through createEnv or reinstates the page's existing Env
 * through setEnv. The current Env is held by ServiceUtil, so static helpers reach it through get()
 * and see null between pages. Name lookups try the page map before the globals. close, killPage,
 * mothballPage and logOut tear down, and the overridden ClientEnv hooks route error reports,
 * event-thread checks, scaling and task hashes.
 */
package eye.vodel.page;

import eye.client.connection.ClientConnectionService;
import eye.client.service.ClientAuthService;
import eye.client.service.stock.EqClientAuthService;
import eye.page.stock.HasAccountPage;
import eye.page.stock.HoldingPage;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.LoginPage;
import eye.page.stock.NavService;
import eye.service.AuthService;
import eye.service.ClientEnv;
import eye.service.ConnectionService;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceTask;
import eye.service.ServiceUtil;
import eye.swing.Sizes;
import eye.transfer.EyeType;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.Interupt;
import eye.util.LoginEx;
import eye.util.NamedMap;
import eye.util.StopWatch;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.service.DataService;
import eye.vodel.service.MockDataService;
import eye.vodel.service.PageService;
import eye.vodel.service.RenderingService;
import eye.vodel.service.naming.NamingService;
import eye.vodel.term.OpService;
import eye.vodel.term.TermInfo;
import eye.vodel.term.TermVodel;

import java.awt.datatransfer.DataFlavor;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;

import javax.swing.SwingUtilities;

/**
 * an environment with a VodelPage
 *
 * TODO track dying correctly and don't register to dying pages
 */
public class Env extends ClientEnv {

	/**
	 * Shared by every Env; addGlobal fills it, and clear kills each entry and then swaps in an
	 * empty map.
	 */
	public static NamedMap<Vodel> globals = new NamedMap<Vodel>();

	/**
	 * When non-null, doReport prints the stack trace of any reported throwable whose message
	 * contains this text; null turns the check off.
	 */
	private static String WHERE_IS_MESSAGE_FROM = null;

	/*
	 * Ensures different vodels don't get the same anonomous name Like node and
	 * grp would not start numbering at the same place.
	 */
	private final HashMap<String, Integer> anonomousNamesPerPrefix = new HashMap<String, Integer>();

	/**
	 * Vodels registered for this page; close sets it to null, so the static lookups must not run
	 * against a closed Env.
	 */
	private NamedMap<Vodel> env = new NamedMap<Vodel>();
	/**
	 * Read by isRendering.
	 */
	boolean rendering;

	/**
	 * Set by close before teardown begins, so a second close returns at once.
	 */
	public boolean dying;

	private PageVodel page;

	/**
	 * Removes the same name from the current page map first, so the name resolves only to the
	 * global afterwards.
	 */
	public static void addGlobal(Vodel v) {
		assert (v.getName() != null);
		if (Env.get() != null) {
			Env.get().env.remove(v.getName());
		}
		globals.put(v);
		v.global = true;
		v.setLocal(false);
		v.normalize();
	}

	/**
	 * Wraps the message and cause in a UserException and hands it to the single-argument
	 * adminReport.
	 */
	public static void adminReport(String message, Throwable e) {
		UserException user = new UserException(message, e);
		adminReport(user);
	}

	/**
	 * Does nothing when there is no Env, no page, or the page is already dead; failures are
	 * reported rather than thrown.
	 */
	public static void cleanupPage() {
		if (Env.get() == null || Env.get().page == null
				|| Env.get().page.isDead()) {
			return;
		}
		try {
			assert !Env.get().isClosed();
			Log.config("Removing " + Env.get().page, "control.flow");
			RenderingService.get().runOnRenderingThread(() -> {
				// Slave pages and holding pages are mothballed so their data can be restored
				// later; any other page is closed for good.
				if (Env.get().page.isSlave() || Env.get().page instanceof HoldingPage) {
					Env.get().mothballPage();
				} else {
					Env.get().killPage();
				}
			}, true);
		} catch (Throwable e) {
			adminReport(e);
		}
	}

	/**
	 * The finally block lowers the flag, empties the globals and drops the client env even when
	 * one of the kills throws.
	 */
	public static void clear() {
		ServiceUtil.clearGlobalServices();
		try {
			// Raised only for this loop so that kill(true) may act on global vodels.
			Vodel.CAN_KILL_GLOBAL = true;
			for (Vodel v : globals.values()) {
				v.kill(true);
			}
		} finally {
			Vodel.CAN_KILL_GLOBAL = false;
			Env.globals = new NamedMap<>();
			ServiceUtil.setClientEnv(null);
		}

	}

	/**
	 * Builds and installs a new Env for a page that has none. The Env must be made current before
	 * anything else, because every later step reaches it through Env.get().
	 */
	public static void createEnv(final PageVodel page) {
		final Env env = new Env();

		// Replaced on each new Env with a flavor for ControlNode that reports it is not a
		// serialized-object type.
		ControlTreeVodel.flavor = new DataFlavor(ControlNode.class,
				"ControlNode") {

			@Override
			public boolean isFlavorSerializedObjectType() {
				return false;
			}

		};

		env.page = page;
		page.env = env;

		Env.setEnv(env);

		// Times the setup that follows; the threshold is 100.
		Env.get().serviceWatch.reset();
		Env.get().serviceWatch.setReportThreshold(100L);

		Env.get().ensureService(ClientConnectionService.class);
		page.conf(env, page.mode);
		Env.get().serviceWatch.report("configure page", false);
		Env.get().serviceWatch.report("starting service initialization", false);

		// TODO - why is this still laying around this long????
		for (Vodel v : globals) {
			v.removeFromParent();
		}

		assert (Env.getRenderingService() != null);
		assert (Env.getDataService() != null) : "Must always have a data server, even if it is a mock one";
		// Only reached when assertions are off: a MockDataService is substituted so a data service
		// always exists.
		if (Env.getDataService() == null) {
			ServiceUtil.replaceService(new MockDataService(), false);
		}

		ClientAuthService auth = Env.get().getService(
				EqClientAuthService.class);

		// Auth is validated only when it is not ready yet. The connection starts first, rendering
		// starts asynchronously unless it is already starting, and then auth starts. Any failure
		// becomes a LoginEx carrying the original message.
		if (!auth.isReady()) {
			try {
				Log.config("Starting validation of auth", "auth");

				ServiceUtil.ensureStarted(getConnectionService());

				if (!getRenderingService().isStarting()) {
					ServiceEnv.executor.submit(() -> {
						getRenderingService().start(Env.get());
					});
				}
				assert (ConnectionService.get().isReady());

				auth.start(Env.get());
				Log.config("ending validation of auth", "auth");
			} catch (Throwable e) {
				throw new LoginEx(e.getMessage());
			}

			// A missing user is allowed only on the login page; any other page throws LoginEx with
			// no message.
			if (!auth.isUserPresent() && !(page instanceof LoginPage)) {
				throw new LoginEx(null);
			}
		}

		// The Env's own services start last, after connection and auth.
		env.startServices();

	}

	public static void deregister(Vodel WidgetVodel) {
		assert (WidgetVodel != null) : "WidgetVodel can not be null when deregistering it";

		// A dead vodel is removed by scanning values and logged as severe; a live one is removed
		// directly.
		if (WidgetVodel.isDead()) {
			// be careful of the run time cost of this...
			get().env.removeByValue(WidgetVodel);
			Log.severe(new Exception(
					"How did we get to be deregistering a dead vodel?"));
		} else {
			get().env.remove(WidgetVodel);
		}
	}

	/**
	 * The key is the simple class name with a lowercase first letter, e.g. ControlTreeVodel
	 * becomes controlTreeVodel. The instance is created with the no-arg constructor only when the
	 * key is absent, and reflective failures are wrapped.
	 */
	@SuppressWarnings("unchecked")
	public static <X extends Vodel> X ensureGlobal(Class<X> clazz) {
		String toLower = StringUtil.lowerCaseFirstLetter(clazz.getSimpleName());
		X vodel = (X) globals.get(toLower);
		if (vodel == null) {
			try {
				vodel = clazz.newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				throw ExceptionUtil.wrap(e);
			}
			vodel.setName(toLower);
			Env.addGlobal(vodel);
		}
		return vodel;
	}

	public static Env get() {
		return (Env) ServiceUtil.getGlobalEnv();
	}

	/**
	 * Page map first, then globals; returns null when neither has the name. The cast is unchecked,
	 * so a wrong type fails at the caller.
	 */
	public static <Gvodel extends Vodel> Gvodel get(String name) {
		Vodel vodel = get().env.get(name);
		if (vodel == null) {
			vodel = globals.get(name);
		}
		return (Gvodel) vodel;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <Gvodel extends Vodel> List<Gvodel> getByPrefix(String prefix) {
		return (List<Gvodel>) (List) get().env.getPrefixMatches(prefix);
	}

	@SuppressWarnings("unchecked")
	public static <S extends ConnectionService> S getConnectionService() {
		return (S) ConnectionService.get();
	}

	@SuppressWarnings("unchecked")
	public static <D extends DataService> D getDataService() {
		return (D) DataService.get();
	}

	/**
	 * Uses the same key as ensureGlobal but never creates an instance; returns null when it is
	 * absent.
	 */
	public static <X extends Vodel> X getGlobal(Class<X> clazz) {
		String toLower = StringUtil.lowerCaseFirstLetter(clazz.getSimpleName());
		return (X) globals.get(toLower);
	}

	public static NamedMap<Vodel> getMap() {
		return get().env;
	}

	public static NamingService getNamingService() {
		return NamingService.get();
	}

	public static <P extends PageVodel> P getPage() {
		if (get() == null) {
			return null;
		}
		return (P) get().page;
	}

	/**
	 * Returns 0 when there is no live page; setHash stamps tasks with this value, and isRunning
	 * compares against it.
	 */
	public static int getPageHash() {
		if (Env.get() != null && Env.get().page != null
				&& Env.get().page.isLive()) {
			return Env.get().page.hashCode();
		}
		return 0;
	}

	@SuppressWarnings("unchecked")
	public static <R extends RenderingService> R getRenderingService() {
		return (R) RenderingService.get();
	}

	public static StopWatch getServiceWatch() {
		// between a log out and the next page there is no env (a failed login), so a watch of its own
		return Env.get() == null ? new StopWatch("Services", false) : Env.get().serviceWatch;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <S extends Vodel> List<S> getVodels() {
		return (List<S>) (List) get().env.values();
	}

	/**
	 * True on either the Swing event dispatch thread or the JavaFX application thread.
	 */
	public static boolean isEventThread() {
		return SwingUtilities.isEventDispatchThread() || Platform.isFxApplicationThread();
	}

	public static boolean isPageLive() {
		if (Env.get() == null) {
			return false;
		}
		if (Env.get().page == null) {
			return false;
		}
		return Env.get().page.isLive();
	}

	public static boolean isRendering() {
		return get().rendering;
	}

	/**
	 * Lets work that captured a page hash check whether its page is still current: true only when
	 * an Env and a page exist, the hash matches, and the page is not dying.
	 */
	public static boolean isRunning(int pageHash) {
		Env env = Env.get();
		if (env != null && pageHash == Env.getPageHash() && env.page != null
				&& (env.page.dying == false)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Looks only in the page map, so globals are never killed here; an unknown name is ignored.
	 */
	public static void kill(String name) {
		Vodel v = get().env.get(name);
		if (v != null) {
			v.kill(true);
		}
	}

	/**
	 * Closes pages from source up toward home without closing home. Example: home, then A, then B;
	 * killPages(B, home) closes B, restores and closes A, then stops because A's parent is home.
	 */
	public static void killPages(HasAccountPage source, HasAccountPage home) {

		assert !source.dying;

		// Read before source is closed.
		HasAccountPage parent = NavService.get().getParentPage();
		source.env.killPage();

		if (parent != home && parent != null && parent.isRendered()) {
			// Restoring makes the parent the current page before the recursive call closes it.
			restorePage(parent);
			killPages(parent, home);
		}
	}

	public static void register(Vodel widgetVodel) {

		// Global vodels belong in globals, never in a page map.
		assert !widgetVodel.global;
		get().env.put(widgetVodel);
	}

	/**
	 * Unlike get(), fails fast with IllegalStateException when no Env is current.
	 */
	public static Env require() {
		Env env = Env.get();
		if (env == null) {
			throw new IllegalStateException(
					"Sorry, somehow we lost the context of what we were doing");
		}
		return env;
	}

	public static <S extends Vodel> S require(String name) {
		// Tries the page map first, then requires the name from the globals.
		S value = (S) Env.get().env.get(name);
		if (value == null) {
			value = (S) Env.globals.require(name);
			if (value == null) {
				get().env.require(name);
			}
		}
		return value;
	}

	// needs to be able to deal with nested back
	public static void restorePage(PageVodel pageVodel) {
		// A null page throws, and that throw is caught below like any other failure. A page
		// without an Env is run from scratch. Otherwise the page is made current and restored, and
		// the renderer restores it if it was already rendered; if not, it is run. On failure a
		// holding page triggers an emergency navigation reset, and any other page goes home.
		try {
			if (pageVodel == null) {
				throw new IllegalStateException(
						"Cannot restore page as page vodel is null");
			}

			if (pageVodel.env == null) {
				pageVodel.run();
				return;
			}

			setPage(pageVodel);

			pageVodel.doRestore();

			if (pageVodel.isRendered()) {
				RenderingService.get().doRestorePage();
			} else {
				pageVodel.run();
			}
		} catch (Throwable e) {
			ServiceEnv.adminReport(e);
			if (pageVodel instanceof HoldingPage) {
				NavService.emergencyReset();
			} else {
				NavService.get().goHome();
			}
		}
	}

	public static void setAnonName(Vodel vodel, String prefix) {
		// Counters are kept per prefix and pre-incremented, so the first names for prefix node are
		// node_2 and then node_3.
		Integer anon = Env.get().anonomousNamesPerPrefix.get(prefix);

		int next = anon == null ? 1 : anon.intValue();
		Env.get().anonomousNamesPerPrefix.put(prefix, ++next);
		vodel.setName(prefix + "_" + next);
	}

	public static void setEnv(final Env env) {

		// The previous Env must have been closed or cleared first; this is checked only by an
		// assertion.
		assert (Env.get() == null) : Env.get()
				+ " should have already been closed before a new one is created";

		Log.config("env.setEnv" + env, "control.flow");

		ServiceUtil.setClientEnv(env);
	}

	/**
	 * Cleanup happens only when a different Env is current and has a page.
	 */
	public static synchronized void setPage(PageVodel page) {
		// clean up the current page if another one is showing
		if (Env.get() != null && Env.get() != page.env && Env.get().page != null) {
			assert (page != Env.getPage());
			assert (Env.get().page.isLive());
			Env.cleanupPage();
		}
		if (page.env == null) {
			Env.createEnv(page);
		} else {
			Env.setEnv(page.env);
		}
	}

	public static void submit(final Runnable r) {
		Log.fine("Sumbitted " + r, "control.flow");

		// TODO - should Adapter submit go direct to executor?
		executor.submit(r);
	}

	@Override
	public void addToLog(StringBuilder builder) {
		if (page != null
				&& page.dying == false) {
			builder.append("page=" + page.getType());
			if (page.getRecordId() != null) {
				builder.append("-" + page.getRecordId());
			}
			if (page.getLabel() != null) {
				builder.append("-");
				builder.append(FileUtil.sanitizeFilename(page
						.getLabel()));
			}

		}
	}

	public void cancelPageRequests() {

		// Only services that are PageService instances are cancelled.
		for (EyeService service : services) {
			if (service instanceof PageService) {
				// thread unsafe - see method
				service.cancel();
			}
		}

	}

	/**
	 * this is a hard test of debugging ability - remove later for speed
	 */
	public boolean checkVars() {
		// Returns true in every case, so it can sit inside an assert. Dead term vodels are
		// reported and deregistered; live ones that are neither under the page nor attached are
		// only reported.
		List<Vodel> namedVars = getVodels();
		for (int i = 0; i < namedVars.size(); i++) {
			if (namedVars.get(i) instanceof TermVodel) {
				TermVodel child = (TermVodel) namedVars.get(i);
				// don't think they can't all die, but want to make sure that's
				// happening correctly
				if (!child.isLive()) {
					ServiceEnv.adminReport("How was "
							+ child.toPrettyString()
							+ "still registered?");
					Env.deregister(child);
				} else if (!child.isDescendantOf(getPage())
						&& !child.isAttached()) {
					// quickly lets us find leaks...
					ServiceEnv
					.adminReport(child.toPrettyString()
							+ " shoud not still be registered when it's not attatched");
				}
			}
		}
		return true;
	}

	@Override
	public void close() {
		// Both the Env and the page are marked dying before the renderer kills the view, so
		// isRunning already returns false during teardown. Renderer failures other than Interupt
		// are reported, and the page is then killed and unlinked. The finally block clears page
		// and map and calls super.close, even on the early returns. Errors are logged, not thrown.
		try {
			assert !dying;
			if (dying) {
				return;
			}

			if (page == null) {
				ServiceUtil.setClientEnv(null);
				return;
			}

			assert !page.dying;

			if (page.dying) {
				return;
			}
			dying = true;
			Log.config(() -> "Kill view of " + page.toHandle(), "memory");

			page.dying = true;
			try {
				getRenderingService().doKillPage();
			} catch (Throwable e) {
				if (e instanceof Interupt) {
					// no op
				} else {
					adminReport(e);
				}
			}
			page.kill(true);

			page.env = null;
		} catch (Throwable e) {
			Log.severe(e);
			return;
		} finally {
			page = null;
			env = null;
			super.close();
		}
	}

	/**
	 * For a range name, the base name is checked first. The bare name and its plot_ variants, with
	 * the % and ! suffixes, are then looked up in the page map only.
	 */
	public boolean contains(String fullName) {
		String name = TermInfo.getBaseName(fullName);
		if (!name.equals(fullName)) {
			// doing a check on a range
			if (contains(name)) {
				return true;
			}
		}

		// TODO - solve globals
		return env.get(name) != null
				|| env.get("plot_" + name) != null
				|| env.get("plot_" + name + "%") != null
				|| env.get("plot_" + name + "!") != null;
	}

	@Override
	public boolean doAssertNotUIThread() {
		// Reports the problem and returns false on either UI thread, and returns true elsewhere.
		if (SwingUtilities.isEventDispatchThread()) {
			ServiceEnv.adminReport(new UserException(
					"Should not be waiting on event thread for " + this,
					false));
			return false;
		} else if (Platform.isFxApplicationThread()) {
			ServiceEnv
			.adminReport("Should not be waiting for services to finish on event thread if at all possible");
			return false;
		}
		return true;
	}

	@Override
	public boolean doIsEventThread() {
		return (SwingUtilities.isEventDispatchThread() || Platform.isFxApplicationThread());
	}

	@Override
	public void emergencyReport(Object obj) {
		getRenderingService().emergencyReport(obj);
	}

	@Override
	public Object ensureRef(Long id, EyeType type) {
		return NavService.get().ensureRef(id, type);
	}

	@Override
	public String getLabelForId(long id) {

		// A missing id fails the assertion; with assertions off it returns Missing: followed by
		// the id.
		LoadTreeVodel.LoadNode black = NavService.get().refs.get(id);
		if (black == null) {
			// TODO - review leak controls - this is problem with old
			// back model
			assert (black != null) : id + " should exist";
			return "Missing:" + id;
		}
		return "Blacklisted by " + black.getName();
	}

	public OpService getOpService() {
		return OpService.get();
	}

	public <TPageRenderer extends RenderingService> TPageRenderer getPageRenderer() {
		// The same service as getRenderingService, cast to the caller's type.
		return (TPageRenderer) getRenderingService();
	}

	@Override
	public boolean isRunningUI() {
		// Always true for this Env.
		return true;
	}

	/**
	 * cleanup UI aspects, if relevant
	 */
	public void killPage() {
		// Errors from close are logged so that callers such as logOut keep going.
		try {
			close();
		} catch (Throwable e) {
			Log.severe(e);
		}
	}

	public void logOut(boolean clearCreds) {
		// Closes a live page, optionally clears credentials (a failure there is only logged), then
		// clears globals and the client env.
		Log.config("Log out:Start", "control.flow");

		if (page != null && page.isLive()) {
			this.killPage(); // thread unsafe
		}

		if (clearCreds) {
			try {
				AuthService.get().clear();
			} catch (Throwable e) {
				Log.severe("While trying to clear auth service", e);
			}
		}

		Env.clear(); // TODO - copy of this functionality
		Log.config("Log out:Finish", "control.flow");
	}

	/**
	 * keep data
	 */
	public void mothballPage() {
		// Unlike killPage, the Env is not closed and the page keeps its env link, so restorePage
		// can reinstate it later through setEnv.
		Log.config("env.mothball" + page, "control.flow");

		RenderingService.get().doMothballPage();
		ServiceUtil.setClientEnv(null);
	}

	@Override
	public String toString() {
		if (page != null) {
			return "Env for " + page.toString();
		} else {
			return "Empty Env";
		}
	}

	/**
	 * helps us deal with the early stages of transitional model
	 *
	 */
	public String validate() {

		// Returns the first problem as a message, or null when there is none. Vodels are compared
		// by base name: two different vodels sharing a base name are reported as duplicates.
		// Reserved names are checked only for the first vodel with each base name.
		HashMap<String, Vodel> names = new HashMap<String, Vodel>();

		for (Vodel vodel : getVodels()) {

			String baseName = TermInfo.getBaseName(vodel.getName());
			if (names.containsKey(baseName)) {
				Vodel existing = names.get(baseName);
				if (existing != null
						&& existing != vodel) {
					return "Duplicate name found for "
							+ baseName
							+ " in "
							+ vodel.toPrettyString()
							+ " and "
							+ existing
							.toPrettyString();
				}
			} else {
				if (NamingService.get().isForbidden(baseName)) {
					return "You can not use the reserved name "
							+ baseName
							+ " in "
							+ vodel
							.toPrettyString();
				}
				names.put(baseName, vodel);
			}
		}
		// TODO - validate aliases not shared

		return null;
	}

	@Override
	protected Interupt doAdminReport(Throwable e) {
		if (e instanceof Interupt) {
			return (Interupt) e;
		}

		// TODO - review memory leak issues
		Log.report(e);

		/*
		 * This allows all user exceptions to be reported locally if the context
		 * allows.
		 */

		try {
			if (RenderingService.get() != null && RenderingService.get().isReady()
					&& EqClientAuthService.get()!= null && EqClientAuthService.get().isDebuggingAccount()) {

				if (e instanceof UserException) {
					RenderingService
					.get()
					.report("<HTML><body> <font color='purple'> <h2>Admin message </h2></font><br/>"
							+ e.getMessage());
				} else {
					RenderingService
					.get()
					.report("<HTML><font color='purple'><h2>Admin message</h2></font><br/>"
							+ ExceptionUtil.toHTMLWithStackTrace(e));
				}
			}
		} catch (Throwable t) {
			Log.severe(t);
		}

		return new Interupt(e);
	}

	@Override
	protected void doNextWaitCheck() {
		// Only an assertion, so it has no effect when assertions are disabled.
		assert (!doIsEventThread()) : "Should not be waiting on event thread";
	}

	@Override
	protected void doReport(Throwable e) {
		if (WHERE_IS_MESSAGE_FROM != null
				&& e.getMessage() != null
				&& e.getMessage().contains(WHERE_IS_MESSAGE_FROM)) {
			System.out
			.println("#####################  WHERE IS #####################\n"
					+ ExceptionUtil.toStringWithStackTrace(e));
		}

		// An Interupt is only logged, and a UserException is shown to the user as it is. Anything
		// else goes to adminReport, and a generic retry message is shown only if the rendering
		// service has already started and is ready. getServiceIfStarted avoids starting it just to
		// report.
		if (e instanceof Interupt) {
			Log.config(e, "control.flow");
			// ignore
		} else if (e instanceof UserException) {
			RenderingService.get().report(e);
		} else {

			adminReport(e);

			RenderingService maybe = ServiceUtil
					.getServiceIfStarted(RenderingService.class);

			if (ServiceUtil.isReady(maybe)) {
				RenderingService
				.get()
				.report("Sorry, our client had trouble with your last command. Could you try again?");
			}
		}
	}

	@Override
	protected int doScale(int input) {
		// Delegates to Sizes.scale.
		return Sizes.scale(input);
	}

	@Override
	protected void setHash(ServiceTask task) {
		// Stamps the task with the current page hash, which is 0 without a live page, so isRunning
		// can later tell whether the page has changed.
		task.currentHash = getPageHash();
	}

}
