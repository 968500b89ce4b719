/*
 * Swing side of the rendering service. It sets up the look and feel, fonts and tooltips, and
 * registers view and renderer classes. It turns vodels into Swing widgets through the registered
 * renderers and moves work onto the event dispatch thread, dropping queued tasks whose page is no
 * longer running. It also shows messages and exceptions to the user. init must run first: it
 * registers renderers and views and then runs the one-time UI setup on the event thread. Errors
 * raised before a page is rendered are held in pendingAlerts. The onRender hook that renderPage
 * installs replays them once the page is shown, and lastThrowable suppresses immediate repeats.
 */
package eye.swing;

import com.jidesoft.plaf.LookAndFeelFactory;
import com.jidesoft.plaf.synthetica.SyntheticaCustomizer;
import com.jidesoft.plaf.synthetica.SyntheticaInitializer;
import com.jidesoft.utils.ColorUtils;

import de.javasoft.plaf.synthetica.SyntheticaLookAndFeel;
import de.javasoft.plaf.synthetica.SyntheticaStandardLookAndFeel;

import eye.EyeConstants;
import eye.client.batch.BatchPickFilterView;
import eye.client.yaml.HasAccountDataService;
import eye.page.stock.BackChartView;
import eye.page.stock.EditorPage;
import eye.page.stock.NavService;
import eye.service.ServiceEnv;
import eye.service.ServiceTask;
import eye.service.integration.TradeKingLoginView;
import eye.swing.common.ButtonView;
import eye.swing.common.CashBoxView;
import eye.swing.common.ComboBoxView;
import eye.swing.common.DateBoxView;
import eye.swing.common.DateRangeView;
import eye.swing.common.NumberView;
import eye.swing.common.RefListView;
import eye.swing.common.TextAreaView;
import eye.swing.common.TextBoxView;
import eye.swing.common.graph.StockChartView;
import eye.swing.common.graph.TimeChartView;
import eye.swing.common.screen.BreadCrumbsView;
import eye.swing.common.screen.SectionView;
import eye.swing.common.screen.controltree.AutosaveView;
import eye.swing.common.screen.controltree.ControlTreeCellRenderer;
import eye.swing.common.screen.controltree.ControlTreeView;
import eye.swing.common.screen.controltree.CuzTreeView;
import eye.swing.common.screen.controltree.CuzView;
import eye.swing.common.screen.controltree.LoadTreeView;
import eye.swing.common.screen.controltree.TableReportCompareView;
import eye.swing.common.screen.controltree.ToolTreeView;
import eye.swing.common.table.TableView;
import eye.swing.folio.OrderTableView;
import eye.swing.folio.PortfolioChartView;
import eye.swing.folio.PortfolioMapView;
import eye.swing.folio.PortfolioSummaryView;
import eye.swing.folio.PortfolioView;
import eye.swing.pick.AssignmentFilterView;
import eye.swing.pick.BacktestListView;
import eye.swing.pick.HoldingView;
import eye.swing.pick.PickFilterSummaryView;
import eye.swing.pick.PickFilterView;
import eye.swing.pick.PickMapView;
import eye.swing.pick.WatchSummaryView;
import eye.swing.pick.WatchlistView;
import eye.swing.school.CourseSummaryView;
import eye.swing.school.CourseView;
import eye.swing.school.HomeReqView;
import eye.swing.school.HomeworkBacktestView;
import eye.swing.school.HomeworkFilterView;
import eye.swing.school.HomeworkSummaryView;
import eye.swing.stock.AccountSummaryView;
import eye.swing.stock.AccountView;
import eye.swing.stock.AdminView;
import eye.swing.stock.BacktestView;
import eye.swing.stock.EditorView;
import eye.swing.stock.FormulaView;
import eye.swing.stock.NavTreeView;
import eye.swing.stock.OrderView;
import eye.swing.stock.TickerListView;
import eye.swing.stock.UpdateOrderView;
import eye.swing.strack.FakeTickersView;
import eye.swing.strack.PageSummaryView;
import eye.swing.strack.RefView;
import eye.swing.strack.SecView;
import eye.swing.strack.StockPickSecView;
import eye.swing.strack.StockPickSummaryView;
import eye.swing.strack.StockPickView;
import eye.swing.strack.StrackSummaryView;
import eye.swing.strack.StrackView;
import eye.swing.strack.TradingModelView;
import eye.swing.strack.TradingRefView;
import eye.swing.strack.TradingRulesView;
import eye.swing.term.StrategyJ;
import eye.swing.term.widget.ChoiceSummaryView;
import eye.swing.treemap.BackMapView;
import eye.swing.treemap.EyeTreeMapUI;
import eye.swing.treemap.HoldingMapView;
import eye.swing.treemap.TickerMapView;
import eye.swing.treemap.WatchMapView;
import eye.transfer.EyeRecord;
import eye.transfer.HttpConnectionService;
import eye.util.ClassMap;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.Interupt;
import eye.util.LoginEx;
import eye.util.ObjectUtil;
import eye.util.ReflectUtil;
import eye.util.StopWatch;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.util.swing.ClipboardUtil;
import eye.util.swing.ImageUtil;
import eye.util.swing.ScreenshotUtil;
import eye.util.swing.SwingUtil;
import eye.vodel.Vodel;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.RenderingService;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.Painter;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.OceanTheme;
import javax.swing.text.DefaultCaret;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swinghelper.debug.CheckThreadViolationRepaintManager;
import org.jdesktop.swingx.color.ColorUtil;

/**
 * Registered as the global rendering service with lazy init turned off, so init runs when the
 * service starts rather than on first use.
 */
public class SwingRenderingService extends RenderingService {
	

	/**
	 * Chooses the branch taken in setLookAndFeel. Any value other than nimbus or nativelook,
	 * jgoodies included, falls through to the synthetica setup.
	 */
	public static LookAndFeel LOOK = LookAndFeel.synthetica;
	/**
	 * Name of the stored system setting read by isSupressAutoAdjust, flipped by toggleAutoAdjust
	 * and forced to "true" by addViews.
	 */
	private static final String SUPPRESS_AUTO_ADJUST = "suppressAdjustWindows";
	/**
	 * Static, so the look-and-feel and tooltip setup in init's event-thread block runs at most
	 * once per JVM, even if init runs again.
	 */
	public static boolean swingInitted;
	public static boolean HD = true;
	/**
	 * Snapshot of the look-and-feel defaults taken the first time setScale does any work. Later
	 * calls scale from these stored sizes, so fonts are not scaled again and again on repeated
	 * calls.
	 */
	private static UIDefaults defaults;
	/**
	 * Times the steps of a page render; reset at the start of renderPage and marked in the setup
	 * methods.
	 */
	StopWatch renderingWatch = new StopWatch("Rendering", false);
	/**
	 * Times each single vodel render in renderVodel, measured from a nanoTime mark taken before
	 * the renderer is created.
	 */
	StopWatch viewWatch = new StopWatch("View", false);
	/**
	 * Messages that report could not show yet because the page was not rendered or the docker was
	 * missing. The onRender hook installed by renderPage replays them in order and then clears the
	 * list.
	 */
	List pendingAlerts = new ArrayList();
	/**
	 * Built once during the lazy UI setup in init, after the look and feel is in place.
	 */
	public ControlTreeCellRenderer cellRenderer;
	/**
	 * View classes registered by addViews.
	 */
	public final ClassMap<AbstractView> views = new ClassMap<AbstractView>(
			"View");
	/**
	 * Renderer classes registered by addRenderers; renderVodel asks this map to create the
	 * renderer for each vodel, and asserts that it is not empty.
	 */
	public final ClassMap<SwingRenderer> renderers = new ClassMap<SwingRenderer>(
			"J");
	/**
	 * Last throwable passed to report, used to drop an immediate repeat of the same exception or
	 * of one wrapping it. It is cleared when a page starts rendering and when a message is queued.
	 */
	private Throwable lastThrowable;
	/**
	 * Handed unchanged to ScreenshotUtil on every capture; may be null.
	 */
	public ScreenshotUtil.Options screenshotOptions;
	/**
	 * Carries the answer out of the dialog lambda in ask when the question is asked from a thread
	 * other than the event thread.
	 */
	private boolean askBoolean;
	
	public SwingRenderingService() {
		setGlobalService(true);
		this.useLazyInit = false;
	}

	/**
	 * Turns on shape antialiasing, text antialiasing and quality rendering. A Graphics that is not
	 * a Graphics2D is left untouched, because the failed cast is swallowed.
	 */
	public static void antiAlias(Graphics g) {
		try {
			final Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);
		} catch (final ClassCastException e) {
			// swallow
		}
	}

	/**
	 * Fix to allow resources to be found in context of this jar file
	 */
	public static void applyFix() {
		final ClassLoader mainClassLoader = Thread.currentThread()
				.getContextClassLoader();
		Thread.currentThread().setContextClassLoader(mainClassLoader);
	}

	/**
	 * Builds a read-only, transparent, non-focusable HTML pane with a 4-pixel empty border, meant
	 * for showing text rather than taking input.
	 */
	public static JEditorPane createInstructionPane(final String text) {
		final JEditorPane toolTipBox = new JEditorPane("text/html", "");
		toolTipBox.setRequestFocusEnabled(false);
		toolTipBox.setEditable(false);
		toolTipBox.setOpaque(false);
		toolTipBox.setBorder(new EmptyBorder(4, 4, 4, 4));
		toolTipBox.setBackground(ColorService.transparent);
		toolTipBox.setAlignmentY(0.0f);
		toolTipBox.getCaret().setSelectionVisible(true);
		toolTipBox.setFocusable(false);
		// Null or empty text leaves the pane with the empty HTML document it was created with.
		if (!StringUtil.isEmpty(text)) {
			toolTipBox.setText(text);
		}
		// NEVER_UPDATE keeps the caret where it is when the document changes instead of following
		// inserted text.
		final DefaultCaret caret = (DefaultCaret) toolTipBox.getCaret();
		caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
		return toolTipBox;
	}

	/**
	 * Builds a timestamped JPEG path under the public directory's Screenshots folder, in a
	 * subfolder named after the current page's simple label. shortName "page" gives
	 * page.<mmm_d_hh_mm_ss>.jpg with the month abbreviation lowercased; hh is the 12-hour clock.
	 * It tells the user where the file is before returning it.
	 */
	public static File createScreenshotFileFor(final String shortName) {
		final Date date = new Date();
		String name = Env.getPage().getSimpleLabel() + "/";
		final SimpleDateFormat dateFormat = new SimpleDateFormat(
				"MMM_d_hh_mm_ss");
		name += shortName + "." + dateFormat.format(date).toLowerCase() + ".jpg";
		final String file = EyeConstants.getPublicEqDir() + "/Screenshots/"
				+ name;
		final File f = FileUtil.ensureFile(file);
		try {
			get().report(
					"<HTML><body> Paste <b>"
							+ shortName
							+ "</b> into paint, gmail, word, etc. or upload the file below. <br><hr>  "
							+ f.getCanonicalPath());
		} catch (final IOException e) {
			// getCanonicalPath can fail only on an I/O error; it is rethrown unchecked so callers
			// need no throws clause.
			throw ExceptionUtil.wrap(e);
		}
		return f;

	}

	/**
	 * Casts whatever service Env holds, so this throws ClassCastException if another rendering
	 * service is installed.
	 */
	public static SwingRenderingService get() {
		return (SwingRenderingService) Env.getRenderingService();
	}

	/**
	 * Tears a widget down: it drops all children and action bindings and detaches it from its
	 * parent. A null widget is ignored.
	 */
	public static void killWidget(final JComponent widget) {
		if (widget == null) {
			return;
		}
		widget.removeAll();
		widget.getActionMap().clear();
		if (widget.getParent() != null) {
			widget.getParent().remove(widget);
		}
	}

	/**
	 * Shows a modal warning. Off the event thread the caller blocks in invokeAndWait until the
	 * dialog closes; any failure there is only printed to standard output.
	 */
	public static void userWarning(final Object obj) {
		if (SwingUtilities.isEventDispatchThread()) {
			createPane(obj);
		} else {
			try {
				SwingUtilities.invokeAndWait(() -> createPane(obj));
			} catch (final Exception e) {
				System.out.println(e);
			}
		}
	}

	/**
	 * Used by queued tasks when they finally run: the task goes ahead only if the root view is
	 * absent or not dead and Env still reports the page with this hash as running.
	 */
	protected static boolean isRunning(final int pageHash) {
		return ((S.root == null || !S.root.isDead()) && Env.isRunning(pageHash));
	}

	/**
	 * Debug dump of UI defaults to standard output. A key matches when its lowercased form
	 * contains filter, so filter needs to be lowercase to match keys. A null filter matches every
	 * key.
	 */
	static void reportUIDefaults(UIDefaults defaults, final String filter) {
		if (defaults == null) {
			defaults = UIManager.getDefaults();
		}
		final Enumeration e = defaults.keys();
		while (e.hasMoreElements()) {
			final String key = e.nextElement().toString();
			if (filter == null || key.toLowerCase().indexOf(filter) >= 0) {
				// Values are looked up through UIManager rather than the defaults passed in, so
				// layered overrides show up in the dump.
				Object value = UIManager.get(key);
				if (value == null) {
					System.out.println(key + ": null");
				} else if (value instanceof String) {
					System.out.println(key + ": '" + value.toString() + "'");
				} else if (value instanceof ColorUIResource) {
					System.out.println(key + ": ColorUI is "
							+ ColorUtil.toHexString((ColorUIResource) value));
				} else if (value instanceof FontUIResource) {
					System.out.println(key + ":"
							+ ((FontUIResource) value).getSize());
				} else if (value instanceof Font) {
					System.out.println(key + ":" + ((Font) value).getSize());
				} else if (value instanceof Color) {
					System.out.println(key + "Color is :"
							+ ColorService.getHTML(((Color) value)));

				} else {
					System.out.println(key + ": " + value);
				}
			} else {
				// Keys that fail the name match are still printed when the simple class name of
				// their value contains filter, for example filter "Border" printing every border
				// value. This match is case-sensitive.
				final Object value = UIManager.get(key);
				if (value != null
						&& value.getClass().getSimpleName().contains(filter)) {
					System.out.println(key + ":" + value);
				}
			}
		}
	}

	/**
	 * Formats obj and shows it in a modal warning dialog over the main frame; setVisible blocks
	 * until the user closes it.
	 */
	private static void createPane(final Object obj) {
		final String msg = ObjectUtil.format(obj);
		final JOptionPane pane = new JOptionPane(msg, JOptionPane.WARNING_MESSAGE);
		// Any click on the pane opens the first href in the message. The value is cut between
		// "href=" and the next ">", and quotes are stripped, so <a href='help.html'> gives
		// help.html.
		if (msg.contains("href=")) {
			pane.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(final MouseEvent e) {
					String href = StringUtils.substringBetween(msg, "href=", ">");
					href = href.replace("\"", "").replace("'", "");
					BrowserUtil.launch(href);
				}
			});
		}
		final JDialog dialog = pane.createDialog(S.frame, "Warning");
		dialog.setVisible(true);
	}


	/**
	 * On the event thread the yes/no dialog is shown directly. Otherwise it runs through runEager,
	 * and the answer comes back through askBoolean, which is read after runEager returns. Only an
	 * explicit Yes counts as true; closing the dialog gives false.
	 */
	@Override
	public boolean ask(final String question) {
		if (SwingUtilities.isEventDispatchThread()) {
			int result = JOptionPane.showConfirmDialog(S.root, question, "", JOptionPane.YES_NO_OPTION);
			return (result == JOptionPane.YES_OPTION);
		} else {
			this.runEager(() -> {
				int result = JOptionPane.showConfirmDialog(S.root, question, "", JOptionPane.YES_NO_OPTION);
				askBoolean = (result == JOptionPane.YES_OPTION);
			});
		}
		return askBoolean;
	}


	/**
	 * Must run on the event thread. It asks before leaving an editor page that is unsaved or
	 * dirty, and calls after only if the user leaves. Choosing to save defers after until the name
	 * dialog finishes and the save has been issued.
	 */
	@Override
	public void canLeavePage(final Runnable after) {
		assert SwingUtilities.isEventDispatchThread();
		S.setEditor(null);
		final PageVodel page = Env.getPage();

		// Pages that are not editor pages have nothing to lose, so after runs at once.
		if (!(page instanceof EditorPage)) {
			after.run();
			return;
		}

		// its an editor page
		String message = null;
		if (page.isNewRecord() && !page.browsing) {
			message = "<HTML>You have not saved  <b>" + page.getTitle()
					+ "</b>. Leave anyway?";
		}
		// Checked second, so for a new record that is also dirty the dirty-changes wording
		// replaces the not-saved wording.
		if (page.isDirty()) {
			message = "You have unsaved changes on this page. Leave anyway?";
		}

		if (message == null) {
			after.run();
			return;
		}
		final Object[] options = { "Leave without saving",
				"Remain on page", "Save, then leave" };
		// The choice indexes into options: 0 leaves, 1 stays, 2 saves then leaves, and save is the
		// default button. Choosing "Remain on page" or closing the dialog matches neither branch
		// below, so after never runs.
		int choice = JOptionPane.showOptionDialog(S.frame, message, "You want to leave me?",
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, options, options[2]);
		if (choice == 2) {
			// save
			if (Env.getPage().browsing) {
				emergencyReport("Wait! This isn't your "
						+ Env.getPage().getRecordType().label()
						+ ", you can't just save it. \n"
						+ "Use the Save As button to " + "create your own copy.");
				return;
			}
			assert SwingUtilities.isEventDispatchThread();
			((EditorView) S.root).showNameDialog(() -> {
				assert SwingUtilities.isEventDispatchThread();
				// do save
				final HasAccountDataService service = (HasAccountDataService) Env.getDataService();
				// Set before doSave because this save is issued from the event thread.
				HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;
				EyeRecord record = service.createUpdateRecord();
				// The record is marked current before saving, then after continues the navigation.
				record.set("out-of-date", false);
				service.doSave(record);
				after.run();
			});

		} else if (choice == 0) {
			// leave without saving
			after.run();
		}
	}

	@Override
	public void checkIfUIThread() {

	}

	/**
	 * Parented to the active window rather than the main frame, so the dialog appears over
	 * whatever dialog currently has focus.
	 */
	public boolean confirmDialog(final String title, final String message) {
		int result = JOptionPane.showConfirmDialog(S.getActiveWindow(), message,
				title, JOptionPane.YES_NO_OPTION);
		return (result == JOptionPane.YES_OPTION);
	}

	/**
	 * Captures the main frame's root pane to a new file and also copies the image to the
	 * clipboard.
	 */
	public void createPageScreenshot() {
		final File file = createScreenshotFileFor("page");
		screenshot(file, S.frame.getRootPane(), true); //screenshot main frame
	}

	/**
	 * Preconditions: both Env and the page are already marked dying. Without a root view or its
	 * vodel the page was never rendered, so there is nothing to tear down.
	 */
	@Override
	public void doKillPage() {
		assert Env.get().dying;
		assert Env.getPage().dying;
		if (S.root == null || S.root.vodel == null) {
			assert !Env.getPage().isRendered();
			return;
		}

		try {
			// Eager and with runOnDeadPage set, so the kill runs even though the page is no longer
			// current. Without that flag doRunOnEventThread would drop the task.
			doRunOnEventThread(() -> {
				Log.config("Start view kill " + S.root, "control.flow");
				assert (S.root != null);
				if (S.root != null) {
					S.root.doKill();
				}
				Log.config("Finish view kill " + S.root, "control.flow");
			}, true, 0, true);
		} catch (Throwable e) {
			// Interupt is the normal way to abort work, so only other failures during the kill are
			// logged.
			if (!(e instanceof Interupt)) {
				Log.warning(e);
			}
		}
	}

	@Override
	public void doMothballPage() {
		// Runs eagerly on the event thread; with no root view there is nothing to mothball.
		runEager(() -> {
			Log.config("mothball page", "control.flow");
			if (S.root != null) {
				S.root.mothBallPage();
			}
		});
	}

	@Override
	public void doRestorePage() {
		// Restores the current page on the event thread. If the page is no longer live it sends
		// the user home and throws Interupt, which runEager's handler catches.
		runEager(() -> {
			Log.config("Swing restore page", "control.flow");
			final PageVodel page = Env.getPage();
			if (!page.isLive()) {
				Log.warning("uh oh," + page.getLabel()
						+ " is dead, so we cannot restore it");
				NavService.get().goHome();
				throw new Interupt();
			}
			// A page that still has its widget is restored in place; one without a widget is run
			// again to rebuild it.
			final PageView view = (PageView) page.getWidget();
			if (view != null) {
				view.doRestorePage();
			} else {
				page.run();
			}

			// updateOnReload is consumed here, so a pending refresh happens exactly once, after
			// the restore.
			if (page.updateOnReload) {
				page.updateOnReload = false;
				updatePage(false);
			}
		});
	}

	/**
	 * Logs at once, then shows a plain message dialog on the event thread and records the message
	 * in the alert panel if one exists.
	 */
	@Override
	public void emergencyReport(final Object obj) {
		final String msg = ObjectUtil.format(obj);
		Log.info("emergency report: " + obj);
		this.runOnEventThread(() -> {
			try {
				JOptionPane.showMessageDialog(S.frame, msg);
				if (S.getAlertPanel() != null) {
					S.getAlertPanel().recordAlert(msg);
				}
            } catch (Throwable e) {
                // Rendering obj as text can itself throw, so it is tried separately and falls back
                // to a fixed placeholder before logging.
                String text = "exception in to string";
                try {
                    text = obj + "";
                } catch (Throwable e2) {

                }
                Log.severe("While trying to show " + text, e);

            }
		}, true);

	}

	/**
	 * make sure vodel is rendered. return its widget
	 */
	public <W extends JComponent> W ensureWidget(final Vodel vodel) {
		if (vodel.getWidget() != null) {
			return (W) vodel.getWidget();
		}
		return renderVodel(vodel);
	}

	/**
	 * A missing setting reads as false, because getSystemBoolean treats only "true" as true.
	 */
	public boolean isSupressAutoAdjust() {
		return getSystemBoolean(SUPPRESS_AUTO_ADJUST);
	}

	/**
	 * when not sure if current thread; always reports later on the event thread
	 */
	@Override
	public void lazyReport(final Throwable throwable) {
		this.runOnEventThread(() -> report(throwable), false);
	}

	@Override
	public void refresh(final VodelRefreshEvent event) {
		ready();
		if (SwingUtilities.isEventDispatchThread()) {
			event.run();
		} else {
			runOnEventThread(event, false);
		}
	}

	@Override
	public void renderPage() {
		Log.config("Attempt to start render page " + Env.getPage(), "control.flow");
		renderingWatch.reset();
		runEager(() -> {
			Log.config("On Swing render page " + Env.getPage(), "control.flow");
			assert (Env.getPage().isLive());
			renderingWatch.report("Start init");
			ready();
			assert (Env.getPage().isLive());
			final Runnable old = Env.getPage().onRender;

			// The new hook clears lastThrowable, replays every queued alert (Strings as messages,
			// the rest as throwables), empties the queue and only then runs the previous hook.
			Env.getPage().onRender = () -> {
				Log.config("Running onRender", "control.flow");
				assert (Env.getPage().isLive());
				lastThrowable = null;
				for (final Object x : pendingAlerts) {
					if (x instanceof String) {
						report((String) x);
					} else {
						report((Throwable) x);
					}
				}
				pendingAlerts.clear();
				if (old != null) {
					old.run();
				}
			};
			// Called only for its side effect; the returned instance is discarded.
			ColorService.get();
			S.resetPageConstants();
			eye.swing.term.widget.T.resetConstants();
			renderingWatch.report("reset constants and renderers", false);
			// Cleared so that an error already reported on an earlier page does not suppress the
			// first report on this one.
			lastThrowable = null;
			final PageVodel page = Env.getPage();
			assert page.isCurrent();
			renderVodel(page);
			assert page.isCurrent();
			renderingWatch.report("renderPage", false);
		});
	}

	/**
	 * Final. It asserts its preconditions: a non-null, normalized vodel with a type, renderers
	 * registered, the event thread, a live page, and a PageVodel only if it is the current page.
	 * Then it lets renderers.create pick a renderer and times the widget it builds.
	 */
	public final <W extends JComponent> W renderVodel(final Vodel vodel) {
		assert vodel != null : "Vodel is null";
		assert vodel.isNormalized() : vodel + " should be normalized before being rendered";
		try {
			final long mark = System.nanoTime();
			assert vodel.getType() != null : vodel.toPrettyString() + " has no type";
			assert renderers != null && renderers.size() > 0 : "Renderers are not setup";
			assert (SwingUtilities.isEventDispatchThread());
			assert (Env.getPage().isLive());
			assert (!(vodel instanceof PageVodel) || Env.getPage() == vodel) : vodel + " is not current page";
			SwingRenderer renderer = renderers.create(vodel);
			final W view = (W) renderer.renderWidget(vodel, this);
			viewWatch.report(vodel.getName() + "(" + vodel.getType() + ") took", mark);
			return view;
		} catch (final Exception e) {
			// Checked exceptions are rethrown unchecked; errors are not caught here and propagate
			// unchanged.
			throw ExceptionUtil.wrap(e);
		}
	}

	@Override
	public final void report(final CharSequence message) {
		if (StringUtil.isEmpty(message + "") || message.equals("<HTML>")) {
			Env.adminReport("Should not be logging empty message", new Exception());
			return;
		}

		// Non-empty text is wrapped in a UserException so it takes the same display, queueing and
		// deduplication path as thrown errors.
		final UserException e = new UserException(message + "", true);
		report(e);

	}

	@Override
	public Interupt report(final Throwable in) {
		Log.config("Report triggered for " + ExceptionUtil.getMessage(in), "logging");
		if (in instanceof Interupt) {
			return ((Interupt) in);
		}
		// Drops an immediate repeat: reporting e and then an exception whose cause is e shows only
		// the first and just returns an Interupt for the second.
		if (lastThrowable != null
				&& (in == lastThrowable || in.getCause() == lastThrowable)) {
			return new Interupt(in);
		} else {
			lastThrowable = in;
		}
		// Showing a message needs a rendered page and a docker; otherwise it is queued below.
		final boolean readyToReport = (Env.getPage() != null
				&& Env.getPage().isRendered() && S.docker != null);
		final boolean isExpected = (in instanceof UserException && ((UserException) in).isExpected());
		// Unexpected exceptions are logged as severe, except login failures. Expected messages
		// that must wait are logged at info while the page is still rendering and at warning
		// otherwise.
		if (!isExpected) {
            if (!(in instanceof LoginEx)) {
                Log.severe(in);
            }
        } else if (!readyToReport) {
			if (Env.getPage() != null && !Env.getPage().isRendered()) {
				Log.info("Delaying user message:" + ExceptionUtil.getMessage(in));
			} else {
				Log.warning("Delaying user message:" + ExceptionUtil.getMessage(in));
			}
		}

		if (readyToReport) {
			if (SwingUtilities.isEventDispatchThread()) {
				Log.config("Docker reporting on " + ExceptionUtil.getMessage(in), "logging");
				S.docker.report(in);
			} else {
				// Off the event thread the docker call is wrapped in a LazyAction, which checks
				// the docker again when it runs, since it may have gone away in between.
				new LazyAction() {
					@Override
					public void run() {
						if (S.docker == null) {
							Log.severe(new IllegalStateException(
									"docker was null when reporting", in));
						} else {
							S.docker.report(in);
						}
					}
				};
			}
		} else {
			// Queues the throwable unless it or its cause is already waiting, so a wrapped error
			// and its cause are not both replayed.
			if (pendingAlerts.indexOf(in) == -1
					&& (in.getCause() == null || pendingAlerts.indexOf(in
							.getCause()) == -1)) {
				Log.config("Pending message delayed " + ExceptionUtil.getMessage(in), "logging");
				pendingAlerts.add(in);
				// While the page is not ready the pending list does the duplicate check, so
				// lastThrowable is cleared here.
				lastThrowable = null;
			}
		}
		return new Interupt(in);
	}

	/**
	 * Calls ready, then runs r eagerly on the event thread. Any throwable from r goes to
	 * ServiceEnv.report instead of reaching the caller.
	 */
	public final void runEager(final Runnable r) {
		Log.fine("Started eager " + getName() + "using " + ReflectUtil.getCallingMethod(), "control.flow");
		ready();
		this.runOnEventThread(() -> {
			try {
				r.run();
			} catch (final Throwable e) {
				ServiceEnv.report(e);
			}

		}, true);

	}

	@Override
	public void runOnRenderingThread(final Runnable r, final boolean lazy) {
		// Swing's rendering thread is the event dispatch thread, so this delegates to the static
		// event-thread scheduler.
		RenderingService.runOnEventThread(r, lazy);
	}

	/**
	 * Returns false without a message when there is nothing to capture. A capture failure is
	 * reported to the user, with a hint that the file may be open elsewhere, and also returns
	 * false.
	 */
	public boolean screenshot(final File file, final JComponent component,
							  final boolean captureToClipboard) {
		try {
			if (component == null) {
				return false;
			}
			ScreenshotUtil.captureExternal(component, file, this.screenshotOptions,
					captureToClipboard);
		} catch (Throwable exception) {
			SwingRenderingService.get().report(
					new UserException("Failed to create screenshot, maybe the file "
							+ file + " is already open?", exception));
			return false;
		}
		return true;
	}

	@Override
	public void sendToBack() {
		// Lets the main frame fall behind other windows by first dropping always-on-top, which
		// would otherwise keep it in front.
		new LazyAction() {
			@Override
			public void run() {
				if (S.frame != null) {
					S.frame.setAlwaysOnTop(false);
					S.frame.toBack();
				}
			}
		};
	}

	/**
	 * Rescales every UI font when Styles says the UI is scaled, or when an earlier call has
	 * already taken a snapshot. The snapshot keeps later calls scaling from the original sizes.
	 */
	public void setScale() {
		if (!Styles.isScaled() && defaults == null) {
			return;
		}
		if (defaults == null) {
			defaults = UIManager.getLookAndFeelDefaults();
			defaults = (UIDefaults) defaults.clone();
		}
		final Set keySet = defaults.keySet();
		final Object keys[] = keySet.toArray(new Object[keySet.size()]);
		for (final Object key : keys) {
			// Any key whose name contains "font" in any case is treated as a font key; values that
			// are not fonts are skipped by the instanceof checks.
			if (key != null && key.toString().toLowerCase().contains("font")) {
				final Object font = defaults.get(key);
				if (font != null) {
					// FontUIResource values are rebuilt as FontUIResource so they stay UI
					// resources; plain Font values keep their class and derive a float size.
					if (font instanceof FontUIResource) {
						FontUIResource resource = (FontUIResource) font;
						final int defaultSize = Sizes.scale(resource.getSize());
						resource = new FontUIResource(resource.getName(),
								resource.getStyle(), defaultSize);
						UIManager.put(key, resource);
					} else if (font instanceof Font) {
						final Font oldFont = (Font) font;
						final float newSize = Sizes.scale(oldFont.getSize());
						final Font newFont = oldFont.deriveFont(newSize);
						UIManager.put(key, newFont);
					}
				}
			}
		}
		// Whatever the scaling, the default font, text-field font and Synthetica font are then set
		// to the system font derived at 12.
		final Font system = Styles.Fonts.deriveSystem(12.0f);
		UIManager.put("defaultFont", system);
		UIManager.put("TextField.font", new FontUIResource(system));
		SyntheticaLookAndFeel.setFont(system);

	}

	/**
	 * Logs only, with nothing shown to the user.
	 */
	public void silentReport(final Throwable e) {
		Log.warning(e);
	}

	/**
	 * Flips the stored flag between "true" and "false" and copies the new value into Docker's
	 * static setting right away.
	 */
	public void toggleAutoAdjust() {
		String value;
		if (isSupressAutoAdjust()) {
			value = "false";
		} else {
			value = "true";
		}
		setSystemKey(SUPPRESS_AUTO_ADJUST, value);
		Docker.supressAutoAdjust = isSupressAutoAdjust();
	}

	@Override
	public void updatePage(final boolean isSimple) {
		// Delegates to the root view, which must exist.
		S.root.updatePage(isSimple);
	}

	/**
	 * Registers every view class in views. BatchPickFilterView is added after the count is logged,
	 * so the logged total leaves it out. Each call ends by forcing the auto-adjust suppression
	 * setting to "true", replacing any earlier toggle.
	 */
	protected void addViews() {
		// common
		views.put(SectionView.class);
		views.put(TimeChartView.class);
		views.put(ControlTreeView.class);
		views.put(LoadTreeView.class);
		views.put(TickerMapView.class);
		views.put(PickMapView.class);
		views.put(RefListView.class);
		views.put(TableView.class);
		views.put(PageSummaryView.class);
		views.put(BreadCrumbsView.class);
		views.put(ChoiceSummaryView.class);

		// -----below is for each record type
		views.put(SecView.class);
		views.put(StockPickSecView.class);
		views.put(CheckBoxView.class);
		views.put(RefView.class);
		views.put(AccountSummaryView.class);
		views.put(WatchSummaryView.class);
		views.put(PickFilterSummaryView.class);
		views.put(StrackSummaryView.class);
		views.put(StockPickSummaryView.class);
		views.put(WatchMapView.class);
		views.put(HoldingMapView.class);
		views.put(NavTreeView.class);
		views.put(ToolTreeView.class);
		views.put(CuzTreeView.class);
		views.put(CuzView.class);
		views.put(TickerListView.class);
		views.put(BackChartView.class);
		views.put(DateRangeView.class);
		views.put(DateBoxView.class);
		views.put(NumberView.class);
		views.put(TextBoxView.class);
		views.put(TextAreaView.class);
		views.put(ButtonView.class);
		views.put(ComboBoxView.class);
		views.put(CashBoxView.class);
		views.put(VisualsView.class);
		views.put(StrackView.class);
		views.put(PickFilterView.class);
		views.put(HoldingView.class);
		views.put(LoginView.class);
		views.put(StockPickView.class);
		views.put(TradingModelView.class);
		views.put(WatchlistView.class);
		views.put(PortfolioView.class);
		views.put(PortfolioSummaryView.class);
		views.put(PortfolioMapView.class);
		views.put(AccountView.class);
		views.put(FormulaView.class);
		views.put(AdminView.class);
		views.put(StockChartView.class);
		views.put(BacktestView.class);
		views.put(AutosaveView.class);
		views.put(BackMapView.class);
		views.put(TradingRulesView.class);
		views.put(TradingRefView.class);
		views.put(TableReportCompareView.class);
		views.put(FakeTickersView.class);
		views.put(AssignmentFilterView.class);
		views.put(CourseView.class);
		views.put(CourseSummaryView.class);
		views.put(HomeworkFilterView.class);
		views.put(HomeworkBacktestView.class);
		views.put(HomeworkSummaryView.class);
		views.put(HomeReqView.class);
		views.put(BacktestListView.class);
		views.put(OrderView.class);
		views.put(UpdateOrderView.class);
		views.put(PortfolioChartView.class);
		views.put(OrderTableView.class);
		views.put(TradeKingLoginView.class);
		
		Log.info("Finished loading " + views.size() + " views");
		views.put(BatchPickFilterView.class);
		setSystemKey(SUPPRESS_AUTO_ADJUST, "true");
	}

	@Override
	protected void doClose() {
		// Clears the global constants held by S when the service closes.
		S.resetGlobalConstants();
	}

	@Override
	protected void doRunOnEventThread(final Runnable task, final boolean eager, final int millis,
									  boolean runOnDeadPage) {
		if (SwingUtilities.isEventDispatchThread() && eager) {
			Log.fine("Eager Swing start ", Log.callFromWhere, "control.flow");
			task.run();
			Log.fine("Eager Swing end ", Log.callFromWhere, "control.flow");
			return;
		}
		final PageVodel page = Env.getPage();
		if (runOnDeadPage || page != null && page.isCurrent()) {
			assert Env.getRenderingService() instanceof SwingRenderingService;
			final int pageHash = page.hashCode(); // cant use page here, it is
			// re-rendered
			final String pageInfo = Log.isConfig("control.flow") ? page
					.toString() : null;

			// When the task finally runs it checks again that the page is still running, unless
			// runOnDeadPage is set. Failures are reported through the service if it is ready and
			// otherwise logged as severe.
			final Runnable r = () -> {
				try {

					if (!runOnDeadPage && !SwingRenderingService.isRunning(pageHash)) {
						Log.config("Exiting " + pageInfo
								+ " as not current page or is dying ",
								"control.flow");
					} else {
						task.run();
					}
				} catch (Throwable t) {
					final SwingRenderingService swing = SwingRenderingService
							.get();
					if (swing != null && swing.isReady()) {
						SwingRenderingService.get().report(t);
					} else {
						Log.severe(
								"Missing Swing Rendering Service when reporting message",
								t);
					}
				}
			};
			try {
				// Eager work blocks the caller in invokeAndWait. A positive delay uses a one-shot
				// Swing Timer, so millis 500 runs r once about half a second later. Anything else
				// is queued with invokeLater.
				if (eager) {
					Log.fine("Eager Swing start ", Log.callFromWhere,
							"control.flow");
					SwingUtilities.invokeAndWait(r);
					Log.fine("Eager Swing end", "control.flow");
				} else if (millis > 0) {

					final Timer t = new Timer(millis, event -> SwingUtilities
							.invokeLater(r));
					t.setRepeats(false);
					t.start();
				} else {
					SwingUtilities.invokeLater(r);
				}
			} catch (final InterruptedException e) {
				// thread interupted. odd
				if (e.getCause() != null) {
					throw ExceptionUtil.wrap(e);
				} else {
					throw new Interupt();
				}
			} catch (final InvocationTargetException e) {
				throw ExceptionUtil.wrap(e);
			}
		}
		// if page vodel is null or not current, nothing happens
	}

	@Override
	protected Future doSubmitEager(final ServiceTask task) {
		final FutureTask future = new FutureTask(() -> {
			try {
				task.run();
			} catch (final Throwable e) {
				report(e);
				onThrowable(e);
			}
			return null;
		});
		runOnEventThread(future, true);
		return future;
	}

	@Override
	protected Future doSubmitLazy(final ServiceTask task) {
		// Same wrapping as the eager form, but queued for later, so the returned future is usually
		// not done yet when it is returned.
		final FutureTask future = new FutureTask(() -> {
			try {
				task.run();
			} catch (final Throwable e) {
				report(e);
				onThrowable(e);
			}
			return null;
		});
		runOnEventThread(future, false); // invokelater
		return future;
	}

	@Override
	protected void init() {
		try {
			applyFix();
			if (FileUtil.isMac()) {
				System.setProperty("apple.laf.useScreenMenuBar", "true");
				System.setProperty("com.apple.mrj.application.apple.menu.about.name",
						"Equities Lab");
				System.setProperty("apple.awt.application.name", "Equities Lab");

				System.setProperty("user.language", "en");
			}
			Styles.init();
			ImageUtil.clear(); // this is a good place to clear out images
			addRenderers();
			addViews();
			eye.swing.term.widget.T.init();
			final Runnable r = () -> {
				try {
					Log.config("Swing Start Lazy Init", "services");
					final StopWatch copy = Env.getServiceWatch().copy();
					copy.report("start-init SwingRenderingService", false);

					if (!swingInitted) {
						swingInitted = true;
						setLookAndFeel();
						// Tooltips appear after 100 ms and stay up for 100000 ms.
						ToolTipManager.sharedInstance().setInitialDelay(100);
						ToolTipManager.sharedInstance().setDismissDelay(100000);
					}
					setScale();
					renderingWatch.mark();
					// Built and discarded; constructing it is timed as "inited-jLabel".
					new JLabel("<HTML><u>init</u></HTML>");
					renderingWatch.report("inited-jLabel", false);
					copy.report("end-init SwingRenderingService", false);

					cellRenderer = new ControlTreeCellRenderer();
					Log.config("Swing end Lazy Init", "services");
					// An older Java runtime gets a warning dialog, but startup carries on.
					if (FileUtil.getVersion() < 1.7) {
						JOptionPane.showMessageDialog(null,
								"You are running "
										+ FileUtil.getVersion()
										+ " which is NOT SUPPORTED. \n You can try to limp along, but expect to get random errors, alot...");
					}

				} catch (Throwable t) {
					Log.fatal(t);
					// The logging directory path is copied to the clipboard before the process
					// exits.
					ClipboardUtil.copyToClipboard(Log.loggingDir.toPath().toString());
					emergencyReport("Sorry, we had a fatal error when initializing your UI:"
							+ ExceptionUtil.getMessage(t));

					System.exit(-1);
				}
			};
			runOnEventThread(r, true);
		} catch (Throwable e) {
			emergencyReport("Sorry, we had a fatal error when initializing your UI:"
					+ ExceptionUtil.getMessage(e));
			Log.warning(e);
			System.exit(-1);
		}
	}

	/**
	 * VodelJ handles vodels without a dedicated renderer; StrategyJ is the only specific one.
	 */
	private void addRenderers() {
		renderers.put(VodelJ.class); // generic for non converted
		renderers.put(StrategyJ.class);
	}

	/**
	 * Only the exact string "true" counts as true; a missing or different value is false.
	 */
	private boolean getSystemBoolean(final String key) {
		final String value = getSystemKey(key);
		if (value == null) {
			return false;
		} else {
			return value.equals("true");
		}
	}

	private void nimbus() {
		// Paints nothing; installed as a border painter below to blank those borders.
		final Painter dummy = new Painter() {

			public String toString() {
				return "dummy painter";
			}

			public void paint(final Graphics2D g, final Object object,
					final int width, final int height) {
			}

		};
		try {
			// Switches to Nimbus only if it is installed; otherwise the current look and feel
			// stays, but the keys below are still set.
			for (final UIManager.LookAndFeelInfo info : UIManager
					.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.put("control", Color.white);
					UIManager.setLookAndFeel(info.getClassName());
				}
			}
		} catch (final Exception e) {
			throw ExceptionUtil.wrap(e);
		}

		// Button shades come from one base colour using ColorUtils factors 0.5, 0.6 and 0.7 for
		// selected, focused, and selected-and-focused.
		final Color base = Color.decode("#39698a");
		ui("JideButton.selectedBackground",
				ColorUtils.getDerivedColor(base, 0.5f));
		ui("JideButton.focusedBackground",
				ColorUtils.getDerivedColor(base, 0.6f));
		ui("JideButton.selectedAndFocusedBackground",
				ColorUtils.getDerivedColor(base, 0.7f));
		ui("JideButton.background", base);
		renderingWatch.report("init-jide extention", false);

		UIManager.put("DockableFrame.activeTitleForeground", Color.white);
		UIManager.put("DockableFrame.inactiveTitleForeground", Color.white);
		ui("MenuItem.shadowWidth", 20);
		ui("MenuItem.shadowColor", new ColorUIResource(Color.white));
		ui("Tree.selectionBackground", Color.WHITE);
		ui("Tree.rendererFillBackground", false);
		ui("FormattedTextField[Enabled].borderPainter", dummy);
		ui("FormattedTextField[Focused].borderPainter", dummy);
		ui("ScrollPane[Enabled].borderPainter", dummy);
		ui("TitledBorder.position", 2);
		ui("nimbusAlertYellow", Color.decode("#FDFFF0"));
		ui("info", Color.decode("#FDFFF0")); // tooltip
		ui("TableHeader.font", new Font("Bradley Hand ITC", Font.PLAIN,
				Sizes.scale(14)));

	}

	private void setLookAndFeel() {
		// Installs the look and feel named by LOOK, then the JIDE extension on top of it, the
		// tree-map UI class and antialiasing properties. Any exception is rethrown unchecked.
		try {

			if (LOOK == LookAndFeel.nimbus) {
				nimbus();
				UIManager.getLookAndFeelDefaults().put("defaultFont",
						new Font("Verdana", Font.PLAIN, 15));
			} else if (LOOK == LookAndFeel.nativelook) {
				System.setProperty("swing.plaf.metal.controlFont", "Verdana");
				System.setProperty("swing.plaf.metal.userFont", "Verdana");
				System.setProperty("swing.boldMetal", "false");
				MetalLookAndFeel.setCurrentTheme(new MyDefaults());
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());

			} else {
				synthetica();

			}
			LookAndFeelFactory.installJideExtension(4);
			// Sits inside an assert, so the thread-checking repaint manager is installed only when
			// assertions are enabled; the method returns true so the assert never fails.
			assert useThreadChecking();

			UIManager.put("TreeMapUI", EyeTreeMapUI.class.getName());
			renderingWatch.report("init-UI Constants", false);
			System.setProperty("awt.useSystemAAFontSettings","lcd");
			System.setProperty("swing.aatext", "true");

		} catch (final Exception e) {
			throw ExceptionUtil.wrap(e);
		}

	}

	private void synthetica(){
		// Puts the Synthetica and add-on licence entries into UIManager before the look and feel
		// is installed, and turns off Synthetica's own window decoration. Any failure shows a
		// startup report and exits with -2.
		try {
			
		renderingWatch.mark();
		final String[] li = {
				"Licensee=Example Licensee Co",
				"LicenseRegistrationNumber=<REGISTRATION_NUMBER>", "Product=Synthetica",
				"LicenseType=Small Business License", "ExpireDate=--.--.----",
				"MaxVersion=2.999.999" };
		UIManager.put("Synthetica.license.info", li);
		UIManager.put("Synthetica.license.key","<SYNTHETICA_LICENSE_KEY>");
		UIManager.put("Synthetica.font.respectSystemDPI", false);
		
		final String[] li2 = {
				"Licensee=Example Licensee Co",
				"LicenseRegistrationNumb er=<REGISTRATION_NUMBER>",
				"Product=SyntheticaAddons", "LicenseType=Small Business License",
				"ExpireDate=--.--.----", "MaxVersion=1.999.999" };
		UIManager.put("SyntheticaAddons.license.info", li2);
		UIManager.put("SyntheticaAddons.license.key",
				"<SYNTHETICA_ADDONS_LICENSE_KEY>");


		renderingWatch.report("start-synthetica", false);
		SyntheticaLookAndFeel.setWindowsDecorated(false);
		UIManager.put("Synthetica.window.decoration", false);
		UIManager.put("Synthetica.window.opaque", false); // make all windows solid
		final String name = UIManager.getLookAndFeel().getName();
		// Installs MySynthetica and registers the JIDE Synthetica initializer and customizer only
		// when a Synthetica look and feel is not already active, so a repeat call does not
		// register them again.
		if (!name.toLowerCase().contains("synthetica")) {
			SyntheticaLookAndFeel.setLookAndFeel(MySynthetica.class.getName(),
                    true, true);

            LookAndFeelFactory.addUIDefaultsInitializer(new SyntheticaInitializer());
			LookAndFeelFactory.addUIDefaultsCustomizer(new SyntheticaCustomizer());
			renderingWatch.report("end-synthetica", false);
		}else{
			Log.info("Synthetica already set up-skipping");
		}
		
		Log.info("Synthetica set up");
		
		} catch (Throwable e) {
			Log.severe(e);
			SwingUtil.emergencyStartupReport("Sorry, your client could not be initialized correctly. Please contact support.\n" +
					"  Message was " + ExceptionUtil.getMessage(e));
			System.exit(-2);
		}
		
	}
	
	/**
	 * Shorthand for UIManager.put, used throughout the Nimbus setup.
	 */
	private void ui(final String key, final Object value) {
		UIManager.put(key, value);
	}

	private boolean useThreadChecking() {
		// Installs a repaint manager that checks every repaint for Swing access off the event
		// thread. Exceptions during painting are passed to report instead of escaping the repaint
		// cycle.
		RepaintManager.setCurrentManager(new CheckThreadViolationRepaintManager() {
			{
				setCompleteCheck(true);
			}

			@Override
			public void paintDirtyRegions() {
				try {
					super.paintDirtyRegions();
				} catch (Throwable e) {
					SwingRenderingService.this.report(e);
				}
			}
		});
		return true;
	}

	/**
	 * The Synthetica look and feel installed by name in synthetica(); the constructor only passes
	 * on the superclass's ParseException.
	 */
	public static class MySynthetica extends SyntheticaStandardLookAndFeel {

		public MySynthetica() throws ParseException {
			super();
		}

	}

	/**
	 * Ocean-based Metal theme installed for the nativelook choice. It is an inner class, so it is
	 * created from an instance method.
	 */
	public class MyDefaults extends OceanTheme {
	}

	/**
	 * Values for LOOK; jgoodies has no branch of its own in setLookAndFeel.
	 */
	public enum LookAndFeel {
		nimbus, synthetica, nativelook, jgoodies
	};

}
