/*
 * Base Swing view for a page: doDisplay builds the docker, the frame if absent and the menu bar,
 * then doWizard calls afterWizard, which renders the parts that need no data, installs this view
 * as content pane and opens the initial docks. An EyeWorker then waits off the UI thread for the
 * data service, and renderAfterData finishes rendering on completion. A page can be mothballed and
 * later brought back by doRestorePage, or torn down for good by doKill. The preparingUpdate flag,
 * set and cleared through setPreparingUpdate, gates shouldStart and maybeUpdate. Subclasses supply
 * doRenderBeforeData and doRenderWithData.
 */
package eye.swing;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.HoldingPage;
import eye.page.stock.NavService;
import eye.page.stock.NavTreeVodel;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.swing.common.screen.controltree.ConciergeView;
import eye.swing.menu.EqMenuBar;
import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeWindowMenu;
import eye.swing.stock.NavTreeView;
import eye.swing.strack.EyeToolBar;
import eye.swing.widget.EyePanel;
import eye.util.FileUtil;
import eye.util.LoginEx;
import eye.util.StopWatch;
import eye.util.charactoristic.Cancelable;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.Vodel;
import eye.vodel.common.screen.BreadCrumbsVodel;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

/**
 * displays a page of Docks
 * 
 */

public abstract class PageView<P extends PageVodel> extends AbstractView<P> implements VodelRefreshEvent.VodelRefreshHandler {

	/**
	 * Static, so it is shared by all page views: reload(true) sets it, and the next doDisplay
	 * resets it and closes the existing frame so a new one is built.
	 */
	private static boolean CLEAR_FRAME_ON_RELOAD = false;

	public Docker docker;
	public EyeDock home;
	public ConciergeView concierge;
	public EqMenuBar bar;
	private boolean dead;
	public EyeToolBar toolBar;
	public StopWatch watch = new StopWatch("PageView",false);
	/**
	 * Stopped by cancelWorkers but kept in the list, so doRestorePage can restart the same timers
	 * after a mothball.
	 */
	public List<Timer> timers = new ArrayList();
	/**
	 * Cancelled and then emptied by cancelWorkers, so a worker is cancelled at most once per
	 * registration.
	 */
	public List<Cancelable> workers = new ArrayList<Cancelable>();
	/**
	 * Run in registration order at the start of mothBallPage, before workers are cancelled and the
	 * docker is mothballed.
	 */
	private List<Runnable> mothBallListeners = new ArrayList();
	/**
	 * True only while shouldStart runs its checks; maybeUpdate suppresses updates while it is set.
	 */
	private boolean preparingUpdate;
	public boolean waiting;
	/**
	 * Milliseconds since the epoch, recorded each time preparingUpdate switches from false to
	 * true.
	 */
	public long lastUpdateTime;
	public boolean killing;

	public PageView() {

		setUI(ColorService.Page.backgroundUI.copy());
		setOpaque(true);
		// Focusable so the view can take keyboard focus; the listener only logs gains.
		setFocusable(true);
		addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
				Log.fine("Focus gained on PageView", "focus");
			}

			public void focusLost(FocusEvent e) {
			}
		});

	}

	public void addMothBallListener(Runnable runnable) {
		mothBallListeners.add(runnable);
	}

	public final void addTimer(Timer timer) {
		timers.add(timer);
	}

	public void addToolBar(EyeToolBar panel) {
	}

	public void afterWizard() {

		try {
			// Nothing is rendered for a page that is no longer current.
			if (!vodel.isCurrent()) {
				return;
			}
			assert vodel.isLive();
			doRenderBeforeData();
			assert vodel.isLive() : vodel
					+ " is no longer live";
			// The header is added before the view becomes the content pane, and the menu bar is
			// set after that, followed by a docker reset.
			createHeader();
			watch.report("rendered children");

			safeSetContentPane(PageView.this);
			updateIcon();

			S.frame.setJMenuBar(bar);
			S.frame.getRootPane().doLayout();
			S.docker.mgr.resetToDefault();

			// The initial docks are a space-separated list, so "a b" shows frame a and then frame
			// b.
			for (String show : Env.getPage().getInitialDocks().split(" ")) {
				S.docker.showFrame(show);
			}

			watch.report("docker config ready:" + isAllDataReady());
			Log.config("Waiting for data", "control.flow");

		} catch (Throwable e) {
			// A LoginEx is rethrown so the caller can deal with it; any other failure is logged
			// and the page is reloaded with services cleared.
			if (e instanceof LoginEx) {
				throw ((LoginEx) e);
			} else {
				Log.severe(e);
				reload(true);
			}
		}

		// waitingFor blocks in the background until data is ready, and done renders on the UI
		// thread; a failure ends the process on a HoldingPage and resets navigation on any other
		// page.
		new EyeWorker() {

			@Override
			protected void doInBackground() {
				waitingFor();
			}

			@Override
			protected void done() {
				Log.config("Finished waiting for data "
						+ Env.getPage().errorOnLoad, "control.flow");
				renderAfterData();

			}

			@Override
			protected void handleThrowable(Throwable e) {
				Log.severe(e);
				if (Env.getPage() instanceof HoldingPage) {
					SwingRenderingService.get()
							.emergencyReport(
									"There was a problem loading your page, Please try running Equities Lab again");
					System.exit(0);
				} else {
					SwingRenderingService.get()
							.emergencyReport(
									"There was a problem loading your page, so returning home");
					NavService.get();
					NavService.emergencyReset();

				}
			}

		}.execute();

	}

	/**
	 * Workers are cancelled by index and then cleared, timers are only stopped, and outstanding
	 * page requests in Env are cancelled last.
	 */
	public void cancelWorkers() {
		for (int i = 0; i < workers.size(); i++) {
			Log.fine("cancel " + workers.get(i), "control.flow");
			workers.get(i).cancel();
		}
		workers.clear();

		Log.fine("cleared all workers", "control.flow");

		if (timers != null) {
			for (Timer t : timers) {
				t.stop();
			}
			Log.fine("stopped all timers", "control.flow");
		}
		Env.get().cancelPageRequests();
		Log.fine("canceled page request", "control.flow");

	}

	public void customizePopupMenu(JPopupMenu popup,
			final EyeDock dock) {
		popup.removeAll();
	}

	@Override
	public final void display() {
		doDisplay();

	}

	/**
	 * The dead flag makes a repeat call return early when assertions are off. The call must come
	 * on the event dispatch thread, for the current root view.
	 */
	public void doKill() {
		Log.config("Kill View " + vodel.toHandle(),"memory");
		try{
		assert !dead;
		if (dead) {
			return;
		}
		
		// S.killing stays true only while this method runs; the finally block resets it even if
		// teardown throws.
		S.killing = true;
		killing=true;
		assert this == S.root : "How did root become "+ S.root;
		assert SwingUtilities.isEventDispatchThread();

		S.hideDialogs();

		// The menu bar is killed while the bar field is still set, because the bar is nulled
		// further down.
		killMenus();
		cancelWorkers();
		Log.fine("canceled workers" +
				 S.root, "control.flow");

		docker = null;
		if (concierge != null) {
			concierge.kill();
			concierge = null;
		}
		bar = null;

		home = null;
		// Global widgets are mothballed before doNullifyFields replaces the lists with
		// ListUtil.EMPTY_LIST.
		clearGlobals();
		doNullifyFields();
		if (S.docker != null) {
			S.docker.kill();
			Log.fine("killed docker" +
					 S.root, "control.flow");

			if (vodel != null) {
				try {
					// A failure here is logged so the remaining teardown, resetting page constants
					// and hiding the glass pane, still runs.
					vodel.clearWidget();
				} catch (Throwable e) {
					Log.severe(e);
				}
				Log.fine("clear widget", "control.flow");
			}
			S.resetPageConstants();
			
			S.frame.getGlassPane().setVisible(false);
		}
		dead = true;
		Log.fine("finished do kill"  +
				 S.root, "control.flow");
		}finally{
			S.killing=false;
			
		}
	}

	/**
	 * Reverses mothBallPage: it needs S.root to be null and this page to be the current one,
	 * reinstalls the docker kept in the field, the content pane and the menu bar, reattaches the
	 * nav tree widget to the home dock and restarts stopped timers.
	 */
	public void doRestorePage() {
		Log.config("Start restore page", "control.flow");
		assert S.root == null;
		assert Env.getPage() == vodel;
		assert !dead;

		S.resetPageConstants();

		S.docker = docker;
		S.frame.setContentPane(this);
		S.docker.restore();

		S.root = this;

		S.frame.setJMenuBar(bar);
		bar.setSize(400, 20);
		S.frame.repaint();
		S.frame.invalidate();

		if (concierge != null) {
			assert !concierge.isDead();
			concierge.restore();
		}

		assert !isDead();

		NavTreeView view = (NavTreeView) Env.ensureGlobal(NavTreeVodel.class).getWidget();
		home.setContentPane(view);
		updateIcon();

		if (S.frame.getGlassPane() != null) {
			S.frame.getGlassPane().setVisible(false);
		}
		S.root.setOpaque(true);

		if (timers != null) {
			for (Timer t : timers) {
				t.restart();
			}
		}

	}

	/**
	 * The waiting flag and the wait cursor are set inside a LazyAction and the worker starts right
	 * away; setPreparingUpdate(false) later clears both.
	 */
	public void doWaitingForServer(final ServerWorker worker) {
		new LazyAction() {

			@Override
			public void run() {

				final Cursor cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
				S.root.setCursor(cursor);
				waiting = true;
			}
		};
		worker.execute();
	}

	public String getIcon() {
		return null;
	}

	public boolean isDead() {
		return dead;
	}

	public boolean isPreparingUpdate() {
		return preparingUpdate;
	}

	public void launch(final String command) {
	}

	/**
	 * Only a rendered, current page is updated, and only when it is out of date, loaded without
	 * error, valid and not already preparing; updatePage is empty here.
	 */
	public void maybeUpdate() {

		if (vodel == null || !vodel.isRendered()) {
			return;
		}

		if (vodel.isCurrent()) {

			if (isPreparingUpdate() || vodel.errorOnLoad
					|| !vodel.isOutOfDate() || vodel.validate() != null) {
				Log.config("supressed because preparing=" + isPreparingUpdate()
						+ " error=" + vodel.errorOnLoad + " outOfDate:"
						+ vodel.isOutOfDate(), "server.update");
				return;
			}

			updatePage(false);
		}
	}

	/**
	 * The docker field is kept so doRestorePage can reuse it, while S.root is cleared so the
	 * restore assertion holds.
	 */
	public void mothBallPage() {
		assert SwingUtilities.isEventDispatchThread();
		assert docker != null;
		assert !dead;

		if (S.tip != null) {
			S.tip.hide();
			S.tip = null;
		}

		for (Runnable r : mothBallListeners) {
			r.run();
		}

		cancelWorkers();

		S.hideDialogs();

		S.docker.mothball();
		clearGlobals();

		S.root = null;

	}

	public final void onRefresh(VodelRefreshEvent e) {
		// propName is compared by reference against the DATA constant, so only that exact string
		// object triggers onUpdate.
		if (e.propName == VodelRefreshEvent.DATA) {
			onUpdate();
		}
	}

	public void onTabSwitch(EyeDock current, EyeDock nextFrame) {
		nextFrame.init();
		nextFrame.focusOnDefault();

	}

	/**
	 * With no vodel, a fresh HoldingPage is started instead. With clearServices, the flag is
	 * raised so the next display recreates the frame, and the reload is submitted through
	 * ServiceEnv; otherwise it runs inline.
	 */
	public void reload(final boolean clearServices) {
		// Copied into a local so the lambda reloads the vodel that was current when reload was
		// called.
		final PageVodel vodel = this.vodel;

		if (vodel == null) {
			final HoldingPage page = new HoldingPage();
			page.run();
			return;
		}
		assert vodel != null;

		if (clearServices) {
			CLEAR_FRAME_ON_RELOAD = true;
			ServiceEnv.submit(() -> {
				vodel.reload(true);
			});
		} else {
			vodel.reload(false);
		}

	}

	public void report(final Throwable e) {
		SwingRenderingService.get().report(e);
	}

	public void requestFocus() {
		Log.fine("Request focus on PageView", "focus");
		super.requestFocus();
	}

	@Override
	public void setCursor(final Cursor cursor) {
		super.setCursor(cursor);
		if (toolBar != null) {
			toolBar.setCursor(cursor);
		}
	}

	/**
	 * Acts only when the value changes. Setting it records the time and stops S.updateTimer;
	 * clearing it drops the waiting flag and resets the cursor on the view and the toolbar.
	 */
	public void setPreparingUpdate(final boolean preparingUpdate) {
		if (preparingUpdate != this.preparingUpdate) {
			if (preparingUpdate) {
				Log.config("Preparing update", "server.update");
				lastUpdateTime = System.currentTimeMillis();
				// even if we are not blocking the UI theres no point in running
				// this again!
				S.updateTimer.stop();
			} else {
				waiting = false;
				setCursor(null);

				Log.config("Finished preparing update ", "server.update");

			}
			this.preparingUpdate = preparingUpdate;
		}
	}

	/**
	 * Outside production the connection flavor and, once auth is ready, the user name are added:
	 * flavor f, user u and state s give "Equities Lab-f-u-s", while production with state s gives
	 * "Equities Lab-s".
	 */
	public void setTitle(final String state) {
		String accum = "Equities Lab";
		if (!Env.getConnectionService().isProd()) {
			accum += "-" + Env.getConnectionService().getFlavor();
			if (AuthService.get().isReady()) {
				String name = AuthService.get().getUserName();
				if (name != null) {
					accum += "-" + name;
				}
			}
		}

		if (state != null) {
			accum += "-" + state;
		}

		S.frame.setTitle(accum);

		// On a Mac the same title is also stored in the system property named here.
		if (FileUtil.isMac()) {
			System.setProperty("com.apple.mrj.application.apple.menu.about.name", accum);
		}
	}

	/**
	 * Returns false at once if a check is already running. Otherwise preparingUpdate is held only
	 * for the checks, and the finally clears it on every return path.
	 */
	public boolean shouldStart(final boolean reportValidation) {

		if (isPreparingUpdate()) {
			return false;
		}

		setPreparingUpdate(true);

		try {

			if (HasAccountDataService.isSaving()) {
				final boolean abort = JOptionPane
						.showConfirmDialog(S.root,
								"You are already waiting on one save, do you want to save again?") == JOptionPane.NO_OPTION;
				if (abort) {
					return false;
				}
			}

			// Fails when clearing the active editor is refused, unless S.isFinishing() reports
			// true.
			if (!S.setEditor(null) && !S.isFinishing()) {
				return false;
			}

			final String validate = vodel.validate();

			if (validate != null) {
				if (reportValidation) {
					report(validate);
				}
				return false;
			}

			return true;

		} finally {
			setPreparingUpdate(false);

		}

	}

	/**
	 * Must be called off the UI thread; it replaces the whole content pane with a single label
	 * panel.
	 */
	public void showMessage(final String message) {
		EyePanel loading = new EyePanel();
		loading.setUI(ColorService.Page.backgroundUI.copy());
		loading.add(new JLabel(message));
		assert ServiceEnv.assertNotUIThread();

		S.frame.setContentPane(loading);

	}

	@Override
	public String toString() {
		return vodel + " view ";
	}

	public void updatePage(boolean force) {
	}

	protected void addMenuBarItems(final EqMenuBar bar) {

	}

	/**
	 * Each global vodel's widget is cast to AbstractView and mothballed; null widgets are skipped.
	 */
	protected void clearGlobals() {

		final List<Vodel> globals = Env.globals;

		for (Vodel global : globals) {
			AbstractView v = (AbstractView) global.getWidget();
			if (v != null) {
				v.mothBall();
			}
		}

	}

	protected Docker createDocker() {
		return new Docker(this);
	}

	/**
	 * The new frame exits the JVM on close and gets several logo images in different sizes.
	 */
	protected void createFrame() {
		S.frame = new DockerFrame();
		((DockerFrame) S.frame).setFocusable(false);
		((DockerFrame) S.frame).setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

		setupFrameEvents();

		{ // icons

			ImageIcon png = ImageUtil.getIcon("lib/images/logo/40x.png");

			ImageIcon bmp = ImageUtil.getIcon("lib/images/logo/20x.bmp");

			ImageIcon gif = ImageUtil.getIcon("lim/images/logo/16x.gif");

			ImageIcon p32 = ImageUtil.getScaledIcon(
					"lib/images/logo/40x.png", 32, 32);
			ImageIcon p16 = ImageUtil.getIcon("lib/images/logo/16x.png");

			((DockerFrame) S.frame).setIconImages(ListUtil.create(png.getImage(),
					p32.getImage(), p16.getImage(), gif.getImage(),
					bmp.getImage()));
		}

		((DockerFrame) S.frame).showFrame();

	}

	/**
	 * A transparent toolbar with a right-aligned flow and no gaps or insets; populateToolbar later
	 * adds breadcrumbs aligned left.
	 */
	protected void createHeader() {
		toolBar = new EyeToolBar(new LC().fillX().flowX().alignX("right")
				.gridGap("0", "0").insets("0 0 0 0").noVisualPadding());
		toolBar.setBackground(ColorService.transparent);
		toolBar.setOpaque(false);

		add(toolBar, BorderLayout.NORTH);
	}

	/**
	 * S.root must already point at this view, as doDisplay sets it before calling; the window menu
	 * comes after any subclass items.
	 */
	protected void createMenuBar() {
		bar = new EqMenuBar(this);
		S.root.bar = bar;
		bar.setOpaque(true);

		addMenuBarItems(bar);

		// the window menu is added last
		final EyeMenu window = new EyeWindowMenu(this);
		bar.add(window);

	}

	protected void createScaffold() {
	}

	protected void doAfterRender() {
	}

	/**
	 * After this the lists are ListUtil.EMPTY_LIST instead of the lists that were filled through
	 * addTimer and the listener methods.
	 */
	protected void doNullifyFields() {
		docker = null;
		home = null;
		concierge = null;
		bar = null;
		toolBar = null;
		timers = ListUtil.EMPTY_LIST;
		workers = ListUtil.EMPTY_LIST;
		mothBallListeners = ListUtil.EMPTY_LIST;

	}

	protected abstract void doRenderBeforeData();

	protected abstract void doRenderWithData();

	protected void doWizard() {
		afterWizard();
	}

	protected boolean isAllDataReady() {
		return Env.getDataService().isReady();
	}

	protected void onActionKey(int keyCode) {
	}

	protected void onUpdate() {
	}

	protected void populateToolbar() {
		BreadCrumbsVodel breadVodel = Env.getPage().crumbs;
		if (breadVodel.isVisible()) {
			JPanel breadCrumbs = (JPanel) renderChild(breadVodel);
			breadCrumbs.setOpaque(false);
			breadCrumbs.setBackground(null);

			toolBar.add(breadCrumbs, new CC().alignX("left"));
		}

		addToolBar(toolBar);
	}

	/**
	 * If installing the panel fails, the old frame is disposed, a new one is created and S.root
	 * becomes its content pane instead of the given panel.
	 */
	protected void safeSetContentPane(final JPanel panel) {
		try {
			S.frame.setContentPane(panel);
		} catch (Throwable e) {
			Log.severe(e);

			S.frame.setLayeredPane(new JLayeredPane());
			S.frame.setVisible(false);
			S.frame.dispose();
			createFrame();
			S.frame.setContentPane(S.root);

		}

	}

	protected void waitingFor() {
		Env.getDataService().ready();
	}

	/**
	 * Order matters: the layout and scaffold come first, the docker is published to S.docker, an
	 * old frame may be closed, a frame is created if absent, S.root is set before createMenuBar
	 * reads it, and doWizard runs last.
	 */
	private void doDisplay() {
		assert vodel.isLive() : vodel + " should be live";
		assert vodel.getLabel() != null : vodel.getClass().getSimpleName() + " should have a label";
		S.closeTip();
		assert S.root == null;

		this.setLayout(new BorderLayout());
		assert S.docker == null;
		createScaffold();
		Docker docker = createDocker();
		watch.report("inited docker");

		S.docker = docker;

		if (CLEAR_FRAME_ON_RELOAD) {
			CLEAR_FRAME_ON_RELOAD = false;
			Log.info("Clearing frame due to reset all");

			if (S.frame != null) {
				try {
					// The close operation becomes DISPOSE_ON_CLOSE before the closing event is
					// posted, so that event disposes the old window instead of exiting the JVM,
					// which is what createFrame sets.
					S.frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
					WindowEvent closingEvent = new WindowEvent(S.frame,
							WindowEvent.WINDOW_CLOSING);
					Toolkit.getDefaultToolkit().getSystemEventQueue()
							.postEvent(closingEvent);


				} catch (Throwable e) {
					Log.warning(e);
				}

				S.frame = null;
			}

		}

		if (S.frame == null) {
			createFrame();
		}

		S.root = this;

		watch.report("inited root frame");
		S.root.docker = S.docker;
		createMenuBar();

		doWizard();

	}

	private void killMenus() {
		bar.kill();
	}

	/**
	 * On errorOnLoad only doRenderWithData is skipped; the menu bar, toolbar and refresh still run
	 * and the page is marked rendered, which maybeUpdate requires.
	 */
	private void renderAfterData() {
		watch.report("finished getting data");

		if (!Env.getPage().errorOnLoad) {
			doRenderWithData();
			watch.report("rendered with data");
		} else {
			Log.severe("error on load page " + this);
		}

		S.root.bar.doRenderWithData();

		populateToolbar();
		S.refresh();

		vodel.setRendered(true);

		watch.report("completed render");
		// doAfterRender is deferred and rechecks the error flag and that the page is still live
		// when it runs.
		new LazyAction() {

			@Override
			public void run() {
				if (!Env.getPage().errorOnLoad && Env.getPage().isLive()) {
					doAfterRender();
				}
			}
		};

		if (S.docker.getActiveFrame() != null) {
			S.docker.getActiveFrame().focusOnDefault();
		}

	}

	private void setupFrameEvents() {
		EyeGlobalEventListener.init();

	}

	private void updateIcon() {
	}

}
