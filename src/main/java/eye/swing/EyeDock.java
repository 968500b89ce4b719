/*
 * Wraps one content component in a dockable frame: the content sits in an EyePanel, which sits in
 * a scroll pane that scrolls only vertically. configureTitle sorts the dock by its title into a
 * result or editor Type and builds an HTML tab title with a coloured classification line.
 * configure later switches result tabs between that full title and an empty, tinted short tab,
 * depending on how many result docks exist. When delayRender is set, setContentPane only records
 * the content, and a one-shot frame listener calls init once the frame is activated or shown and
 * isReady holds. Screenshots use the ScreenShotter if one is set, and otherwise the wrapper panel.
 */
package eye.swing;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.docking.event.DockableFrameListener;

import eye.service.ServiceEnv;
import eye.swing.widget.EyePanel;
import eye.util.ExceptionUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import org.jdesktop.swingx.color.ColorUtil;
import org.jsoup.Jsoup;

/**
 * Dockable with the Eye runtime integrated.
 */
public class EyeDock extends DockableFrame {

	public String iconUrl;
	/**
	 * Consulted first by focusOnDefault; if it yields null, nothing receives focus and
	 * getDefaultFocusComponent is not tried.
	 */
	public Callable<JComponent> defaultFocus;
	/**
	 * The frame's real content pane; removeScroller replaces it with wrapper.
	 */
	public JScrollPane pane;
	/**
	 * Holds the visible content at index 0; setContentPane replaces it and getContent reads it.
	 */
	private EyePanel wrapper;
	/**
	 * While true and wrapper is empty, setContentPane defers adding content; init clears it before
	 * adding anything.
	 */
	public boolean delayRender = true;
	/**
	 * HTML title built by configureTitle, restored by useFullTitle and shown as the tooltip while
	 * the tab is short.
	 */
	private String fullTitle;
	public Object view;

	/**
	 * Tab tint with alpha 30, set only for Results, Backtest and Positions titles; while null the
	 * tab never switches to a short form.
	 */
	Color shortColor;
	private String helpText;

	/**
	 * Run by init in place of adding target; setting it forces delayRender back to true.
	 */
	private Runnable delayedContent;
	public Type type;
	public boolean dirty;
	/**
	 * Last component passed to setContentPane, kept even when adding it is deferred so init can
	 * add it later.
	 */
	private JComponent target;

	/**
	 * When null, getScreenshotComponent falls back to wrapper.
	 */
	private ScreenShotter screenshotter;
	private DockableFrameListener defaultListener;

	public Vodel vodel;
	/** if true we export this dock; otherwise it is just the view we export. */
	public boolean includedInExport = true;
	public boolean supressZoom;

	/**
	 * Positions counts as a backtest and as a result; Editor is the only non-result value;
	 * Explorer and Messages docks keep a null type.
	 */
	public enum Type {
		Backtest, Screener, Editor, Positions;
		public boolean isBacktest() {
			return this == Backtest || this == Positions;
		}
		public boolean isEditor() {
			return this == Editor;
		}
		public boolean isResult() {
			return this == Backtest || this == Screener || this == Positions;
		}
		public boolean isScreener() {
			return this == Screener;
		}
	}

	protected EyeDock(String title, String iconUrl, JComponent content, boolean delayRender) {
		super(title, getIcon(iconUrl));
		configureTitle(title);

		this.iconUrl = iconUrl;

		getContentPane().setLayout(new BorderLayout());
		// Must be set before setContentPane(content) below, because that call decides from it
		// whether to defer the content.
		this.delayRender = delayRender;
		setHidable(false);

		// Created before the final setContentPane call, which the override routes into this panel.
		wrapper = new EyePanel(new BorderLayout());
		wrapper.setName(title);

		pane = new JScrollPane(wrapper);
		pane.setFocusable(false);

		pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		setOpaque(true);
		// No horizontal scrolling, so content is laid out to the frame's width; each vertical
		// scroll step is 14 pixels.
		pane.getVerticalScrollBar().setUnitIncrement(14);
		setCursor(null);

		// Calls super to bypass the override, so the scroll pane becomes the frame content instead
		// of being nested inside wrapper.
		super.setContentPane(pane);

		// The help key is read once here; later changes to vodel do not change what the button
		// opens.
		AbstractAction help = new HelpButton(this);

		help.putValue("icon", Styles.Images.info);
		help.putValue(Action.SMALL_ICON, Styles.Images.info);
		help.putValue(Action.SHORT_DESCRIPTION, "Help");
		addAdditionalButtonActions(help);

		// Goes through the override, so the content is either added to wrapper now or deferred
		// until the frame is first shown.
		setContentPane(content);
		setFocusable(false);
	}

	public ScreenShotter getScreenshotter() {
		return screenshotter;
	}

	/**
	 * Walks up the parent chain and returns the nearest EyeDock, or null if there is none; the
	 * loop stops at the topmost ancestor without testing it.
	 */
	public static EyeDock getDockFor(Component c) {
		while (c.getParent() != null) {
			if (c instanceof EyeDock)
				return (EyeDock) c;
			c = c.getParent();
		}
		return null;
	}

	private static ImageIcon getIcon(String iconUrl) {
		// Scales to 20x20 pixels; a null URL gives a frame with no icon.
		return iconUrl != null ? ImageUtil.getScaledIcon(iconUrl, 20, 20) : null;
	}

	public final void callScreenshot(boolean copyToClipboard) {
		// The screenshot file name comes from the dock key in Java-identifier form.
		String shortName = StringUtil.javaNormalForm(getKey());
		SwingRenderingService.get();
		File file = SwingRenderingService.createScreenshotFileFor(shortName);

		callScreenshot(file, copyToClipboard);
	}

	public final boolean callScreenshot(File f, boolean clipboard) {
		return callScreenshot(null, f, clipboard);
	}

	/**
	 * A Positions dock that has not rendered yet keeps its full title while a Backtest is
	 * selected. With more than 6 result docks, only docks whose type matches the selection's type
	 * (or every dock when nothing is selected) keep full titles. For example, with 7 result docks
	 * and a Screener selected, Backtest docks collapse to tinted tabs.
	 */
	public void configure(EyeDock selectedFrame) {
		String key = getKey();
		if (key.equals("Positions") && (target instanceof LazyPanel || delayRender)
				&& selectedFrame != null && selectedFrame.type == Type.Backtest) {
			useFullTitle(true);

		} else if (S.docker.numResultsDocks > 6) {

			boolean useFull = selectedFrame == null || selectedFrame.type == type;
			useFullTitle(useFull);
		} else {
			useFullTitle(true);
		}
	}

	/**
	 * Branch order matters: "Results " is tested before exact "Results", and exact "Positions"
	 * before the wider startsWith. A title such as "Backtest2" is replaced wholesale by "Backtest
	 * Graph". Each call on a result title adds one to numResultsDocks.
	 */
	public void configureTitle(String title) {
		String positionColor = "#58911C";
		if (title.startsWith("Results ")) {
			title = emitTitle(title, "Results ", ColorService.scoredOnColor, "Results");
			type = Type.Screener;
			S.docker.numResultsDocks++;
		} else if (title.equals("Results")) {

			title = emitTitle("Results Map", "Results ", ColorService.scoredOnColor, "Results");

			type = Type.Screener;
			shortColor = ColorUtil.setAlpha(Color.decode(ColorService.scoredOnColor), 30);
			S.docker.numResultsDocks++;

		} else if (title.startsWith("Backtest ")) {
			title = emitTitle(title, "Backtest ", ColorService.filteredOnColor, "Backtest");
			type = Type.Backtest;
			S.docker.numResultsDocks++;

		} else if (title.startsWith("Backtest")) {
			title = emitTitle("Backtest Graph", "Backtest ", ColorService.filteredOnColor, "Backtest");
			type = Type.Backtest;

			shortColor = ColorUtil.setAlpha(Color.decode(ColorService.filteredOnColor), 30);
			S.docker.numResultsDocks++;

		} else if (title.equals("Positions")) {

			title = emitTitle("Positions Map", "Positions ", positionColor, "Positions");
			shortColor = ColorUtil.setAlpha(Color.decode(positionColor), 30);

			type = Type.Positions;
			S.docker.numResultsDocks++;
		} else if (title.startsWith("Positions")) {
			title = emitTitle(title, "Positions ", positionColor, "Positions");
			type = Type.Positions;

			shortColor = ColorUtil.setAlpha(Color.decode(positionColor), 30);
			S.docker.numResultsDocks++;

		} else if (title.equals("Explorer") || title.equals("Messages")) {
			// nothing
		} else {
			// Any title that matches no result prefix and is not Explorer or Messages is treated
			// as an editor.
			type = Type.Editor;
		}

		fullTitle = title;
		assert StringUtil.hasContent(fullTitle);
		// A failure here is reported, not thrown, so construction can continue.
		try {
			super.setTabTitle(title);
		} catch (Throwable e) {
			ServiceEnv.adminReport(e);
		}
	}

	public void doMouseEnter(EyeDock previous) {
		S.docker.maybeAdjustTabs(this);
	}

	public void focusOnDefault() {
		// The message is built in a lambda, so it is evaluated only when config logging for
		// "focus" is enabled.
		Log.config(() -> "Eye Dock " + this + " Focus gained with default focus: " + getDefaultFocusComponent()
				+ " is allow focus:" + S.isAllowFocus(), "focus");

		if (S.isAllowFocus()) {

			if (defaultFocus != null) {
				try {
					// Checked exceptions from the supplier are rethrown wrapped by ExceptionUtil.
					JComponent defaultF = defaultFocus.call();
					if (defaultF != null) {
						defaultF.requestFocus();
					}
				} catch (Exception e) {
					throw ExceptionUtil.wrap(e);
				}
			} else {
				Component component = getDefaultFocusComponent();
				if (component instanceof JComponent)
					((JComponent) component).requestFocus();
			}
		}
	}

	/**
	 * Returns null while rendering is still deferred, because wrapper stays empty until init.
	 */
	public JComponent getContent() {
		if (wrapper == null || wrapper.getComponentCount() == 0) {
			return null;
		}

		return (JComponent) wrapper.getComponent(0);
	}

	public DockableFrameListener getDefaultListener() {
		return defaultListener;
	}

	public Runnable getDelayedContent() {
		return delayedContent;
	}

	public String getFullTitle() {
		return fullTitle;
	}

	public String getFullTitleText() {
		// Parses the HTML title with Jsoup and keeps only its visible text.
		return Jsoup.parse(fullTitle).text();
	}

	public String getHelpKey() {
		String key;
		// A root term with the VAR_ROOT op uses the "Editor" help page whatever the dock key is.
		if (vodel instanceof RootTermVodel && ((RootTermVodel) vodel).op == Ops.VAR_ROOT) {
			key = "Editor";
		} else {
			key = getKey();
		}
		return key;
	}

	public Type getResultType() {
		// Positions docks are reported as Backtest results; every other type is returned
		// unchanged.
		if (Type.Positions.equals(type)) {
			return Type.Backtest;
		} else
			return type;
	}

	public void goTo(KeyEvent e) {
		EyeDock dock;

		// Right and Tab move forward, Left and Shift+Tab move back; any other key does nothing.
		switch (e.getKeyCode()) {
		case KeyEvent.VK_RIGHT:
			dock = S.docker.getNextFrame(true);
			break;
		case KeyEvent.VK_LEFT:
			dock = S.docker.getNextFrame(false);
			break;
		case KeyEvent.VK_TAB:
			dock = S.docker.getNextFrame(e.isShiftDown() == false);
			break;
		default:
			return;
		}

		// Only docks backed by a TermVodel are brought to the front.
		if (dock.vodel instanceof TermVodel) {
			S.docker.showFrame(dock);
		}
	}

	/**
	 * The delayed runnable runs first; target is added only if the wrapper is still empty
	 * afterwards. delayRender is cleared before setContentPane so the override adds the component
	 * at once instead of installing another listener.
	 */
	public void init() {
		assert checkReady();

		if (delayRender) {
			if (getDelayedContent() != null) {
				delayRender = false;
				getDelayedContent().run();
			}

			if (wrapper.getComponentCount() == 0 && target != null) {
				delayRender = false;
				setContentPane(target);
			}
		}
	}

	public boolean isInOverview() {
		String title = getTitle();
		return title.equals("Overview") || title.equals("Trading Rules");
	}

	public boolean isReady() {
		PageVodel page = Env.getPage();
		// True when the docker is ready or this dock is one of the page's initial docks; with no
		// page and the docker not ready, it is false.
		return (S.docker.isReady() || page != null && page.getInitialDocks().contains(getKey()));
	}

	public void kill() {
		SwingRenderingService.get();

		SwingRenderingService.killWidget(pane);
		SwingRenderingService.get();
		SwingRenderingService.killWidget(wrapper);
		super.removeAll();
		super.dispose();
	}

	public void refresh() {
		if (wrapper != null)
			wrapper.refresh();
	}

	public void removeScroller() {
		// The wrapper becomes the frame content directly, so the content no longer scrolls.
		super.setContentPane(wrapper);
		wrapper.setOpaque(true);
	}

	@Override
	public void requestFocus() {
		if (S.isAllowFocus()) {
			Log.fine(this + " request focus", "focus");
			focusOnDefault();
		}
	}

	@Override
	public void setContentPane(Container c) {
		checkForSetDock(c);

		// The container must be a JComponent, or this cast throws ClassCastException.
		target = (JComponent) c;

		// Rendering is immediate when deferral is off or content already exists; the previous
		// content is then replaced.
		if (!delayRender || wrapper.getComponentCount() != 0) {
			wrapper.removeAll();
			wrapper.add(c);
			wrapper.refresh();
			return;
		}

		// render lazily once the frame is first activated or shown
		addDockableFrameListener(new DockableFrameAdapter() {

			@Override
			public void dockableFrameActivated(DockableFrameEvent e) {
				// The listener removes itself only after a successful init, so events that arrive
				// before isReady holds are ignored and the listener stays for the next one.
				if (isReady()) {
					init();
					removeDockableFrameListener(this);
				}
			}

			@Override
			public void dockableFrameAutohideShowing(DockableFrameEvent e) {
				if (isReady()) {
					init();
					removeDockableFrameListener(this);
				}
			}

			@Override
			public void dockableFrameShown(DockableFrameEvent e) {
				if (isReady()) {
					init();
					removeDockableFrameListener(this);
				}
			}

		});
	}

	public void setDefaultListener(DockableFrameListener defaultListener) {
		// Only one default listener may be set; a second call trips the assertion.
		assert this.defaultListener == null : this + " already has default listener:" + defaultListener;
		this.defaultListener = defaultListener;
	}

	public void setDelayedContent(Runnable delayedContent) {
		this.delayedContent = delayedContent;
		// Forces deferral even if content was already rendered; the runnable runs on the next init
		// call.
		delayRender = true;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
		setToolTipText(this.helpText);
	}

	public void setOutOfDate(boolean dirty) {
		if (dirty != this.dirty) {
			this.dirty = dirty;
		}
	}

	public void setScreenshot(final Callable<JComponent> screenshot) {

		// Wraps the callable; checked exceptions are rethrown wrapped, and no layers are offered.
		this.screenshotter = new ScreenShotter() {

			@Override
			public JComponent getComponent() {
				try {
					return screenshot.call();
				} catch (Exception e) {
					throw ExceptionUtil.wrap(e);
				}
			}

			@Override
			public List<String> getLayers() {
				return null;
			}
		};
	}

	public void setScreenshotter(ScreenShotter screenshotter) {
		this.screenshotter = screenshotter;
	}

	public void showLabeledBorder() {
		if (wrapper != null) {
			// Both borders are labelled with the component name; the inner one adds "-panel".
			Border border = new TitledBorder(getName());
			wrapper.setBorder(border);
			if (target != null) {
				target.setBorder(new TitledBorder(getName() + "-panel"));
			}
		}
	}

	@Override
	public String toString() {
		return getKey();
	}

	protected void checkForSetDock(Container c) {
		// Links a view to this dock and adopts its vodel; any other container leaves vodel
		// unchanged.
		if (c instanceof AbstractView) {
			AbstractView view = (AbstractView) c;
			view.setDock(this);
			vodel = view.getVodel();
		}
	}

	/**
	 * Prevents pointless repaints when the frame is inactive.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		if (isActive())
			super.paintComponent(g);
		else
			Log.fine("Skip repaint of " + this, "render");
	}

	/**
	 * A null component is reported only when copying to the clipboard; a component that is not
	 * showing is always reported. Either case returns false.
	 */
	private final boolean callScreenshot(String layer, File file, boolean copyToClipboard) {

		JComponent component = getScreenshotComponent(layer);

		if (component == null) {
			if (copyToClipboard) {
				ServiceEnv.report("Sorry, Could not screenshot " + this);
			}
			return false;

		} else if (!component.isShowing()) {
			ServiceEnv.report("Sorry, our screenshot failed for some reason");
			return false;
		}

		return SwingRenderingService.get().screenshot(file, component, copyToClipboard);
	}

	/**
	 * Always returns true; the real checks are its assertions, so it is meant to be called inside
	 * assert. Side docks pass even while the docker is not ready.
	 */
	private boolean checkReady() {
		PageVodel page = Env.getPage();
		if (!S.docker.isReady()) {
			assert page != null : "Page is null";

			if (isSideDockAllowed()) {
				return true;
			}

			assert page.getInitialDocks().contains(getKey()) : " Initial docks do not contain " + getKey();
		}
		return true;
	}

	/**
	 * For example, "Results by Sector" with prefix "Results " leaves "by Sector". That moves "by"
	 * into the classification "Results by" and leaves " Sector" below a line break. The negative
	 * top margin is Sizes.scale(4). The tint is stored with alpha 30.
	 */
	private String emitTitle(String title, String prefix, String color, String clasification) {
		assert title.startsWith(prefix);
		title = title.substring(prefix.length());

		if (title.startsWith("by")) {
			clasification += " by";
			title = title.substring("by".length());
		}

		StringBuilder accum = new StringBuilder();
		int scale = Sizes.scale(4);
		accum.append("<HTML><body style='padding:0;margin-top:-" + scale + "'><nobr> "
				+ Styles.Fonts.s2(clasification, color) + "</nobr><br/>");
		accum.append(title);
		title = accum.toString();

		shortColor = ColorUtil.setAlpha(Color.decode(color), 30);
		return title;
	}

	private JComponent getScreenshotComponent(String layer) {
		JComponent component;

		if (screenshotter == null) {
			component = wrapper;
		} else {
			component = screenshotter.getComponent();
		}
		return component;
	}

	private void useFullTitle() {
		// Restores the HTML title and the default tab background only for tinted docks; the
		// tooltip always reverts to the help text.
		if (shortColor != null) {
			super.setTabTitle(fullTitle);
			setTabBackground(null);
		}

		setToolTipText(helpText);
	}

	private void useFullTitle(boolean useFull) {
		// A no-op for docks without a tint, such as editors, Explorer and Messages.
		if (shortColor == null)
			return;
		if (useFull)
			useFullTitle();
		else
			useShortTitle();
	}

	private void useShortTitle() {
		if (shortColor != null) {

			if (fullTitle.contains("<br")) // first color bit!
				setFrameIcon(null);
			// An empty title leaves only the tinted tab, with the full title moved into the
			// tooltip.
			super.setTabTitle("");
			setTabBackground(shortColor);
			setToolTipText(fullTitle);
		}
	}

	/**
	 * Subclasses must supply getComponent and getLayers; the layer methods throw unless
	 * overridden.
	 */
	public static abstract class ScreenShotter {

		public String getLayerLabel(String layer) {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		public abstract JComponent getComponent();

		public abstract List<String> getLayers();

		public boolean screenshotLayers(File exportDir, String baseName, Set<String> keys) {
			throw new UnsupportedOperationException("Not supported yet.");
		}

	}

	private static final class HelpButton extends AbstractAction {
		public String help;

		public HelpButton(EyeDock dock) {
			help = dock.getHelpKey();
		}

		public void actionPerformed(ActionEvent e) {
			S.docker.showHelp(help);
		}

		@Override
		public String toString() {
			return "Help";
		}
	};

}
