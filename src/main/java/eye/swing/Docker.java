package eye.swing;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.event.DockableFrameEvent;

import eye.client.service.stock.HelpService;
import eye.swing.widget.EyePanel;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Lays out the docks (EyeDock frames) of a page view: the explorer and messages on the west, the page's main
 * docks in the north and the helper docks (tools, slaves) in the south, each side a row of tabs.
 */
public class Docker {

	/** when true the tab titles keep their full form however many result docks there are */
	public static boolean supressAutoAdjust;

	private static final String WEST_WIDTH = "docker.westWidth";
	private static final String SOUTH_HEIGHT = "docker.southHeight";

	public final Manager mgr = new Manager();
	public EyeDock alertFrame;
	public AlertPanel alertPanel;
	public boolean clearing;
	public int numResultsDocks;

	private final PageView view;
	private final Map<String, EyeDock> frames = new LinkedHashMap<>();
	private final Map<EyeDock, JTabbedPane> sides = new LinkedHashMap<>();
	private final JTabbedPane west = createTabs(JTabbedPane.TOP);
	private final JTabbedPane north = createTabs(JTabbedPane.TOP);
	private final JTabbedPane south = createTabs(JTabbedPane.TOP);
	private final EyePanel workspace = new EyePanel(new BorderLayout());
	private JSplitPane westSplit;
	private JSplitPane southSplit;
	private int westWidth = Sizes.MESSAGE_WIDTH;
	private EyeDock active;
	private EyeDock mothballedActive;
	private boolean ready;
	private boolean switching;

	public Docker(PageView view) {
		this.view = view;
		// the saved setting, which the rendering service turns on as it starts
		supressAutoAdjust = SwingRenderingService.get().isSupressAutoAdjust();
		workspace.setOpaque(false);
		view.add(workspace, BorderLayout.CENTER);
		alertPanel = new AlertPanel();
		alertPanel.show(this);
		layoutWorkspace();
	}

	/** stop showing and forget the dock with this key */
	public void destroy(String key) {
		EyeDock dock = frames.get(key);
		if (dock == null) {
			return;
		}
		JTabbedPane tabs = sides.get(dock);
		boolean wasActive = dock == active;
		// Kept and restored rather than reset, because destroy can run inside kill while clearing
		// is already true. The tab listener must not activate docks during the removal.
		boolean old = clearing;
		clearing = true;
		try {
			remove(dock);
			dock.kill();
		} finally {
			clearing = old;
		}
		// Only when the removed dock was the active one does the tab the pane selected in its
		// place become active.
		if (wasActive && !clearing && tabs != null && tabs.getSelectedComponent() instanceof EyeDock) {
			activate((EyeDock) tabs.getSelectedComponent());
		}
	}

	public void focusOnNext(boolean forward) {
		EyeDock next = getNextFrame(forward);
		if (next != null) {
			showFrame(next);
		}
	}

	public EyeDock getActiveFrame() {
		return active;
	}

	/** all docks, in the order they were added */
	public List<EyeDock> getFrames() {
		return new ArrayList<>(frames.values());
	}

	/** the dock after (or before) the active one among its neighbours */
	public EyeDock getNextFrame(boolean forward) {
		// With no active dock, cycling goes through the north tabs.
		JTabbedPane tabs = active == null ? north : sides.get(active);
		if (tabs == null || tabs.getTabCount() == 0) {
			return active;
		}
		int i = tabs.getSelectedIndex();
		int n = tabs.getTabCount();
		// Wraps at both ends: going back from tab 0 of 3 lands on tab 2.
		int next = Math.floorMod(i + (forward ? 1 : -1), n);
		return (EyeDock) tabs.getComponentAt(next);
	}

	public boolean isReady() {
		return ready;
	}

	/** is a dock of this type the one shown in its tabs */
	public boolean isShowing(EyeDock.Type type) {
		for (JTabbedPane tabs : new JTabbedPane[] { west, north, south }) {
			Component c = tabs.getSelectedComponent();
			if (c instanceof EyeDock && ((EyeDock) c).type == type) {
				return true;
			}
		}
		return false;
	}

	public void kill() {
		clearing = true;
		try {
			// Iterates over a copy because remove changes frames. The alert dock is taken out but
			// not killed, so restore can show it again through alertPanel.
			for (EyeDock dock : new ArrayList<>(frames.values())) {
				remove(dock);
				if (dock != alertFrame) {
					dock.kill();
				}
			}
			frames.clear();
			sides.clear();
			active = null;
			workspace.removeAll();
			if (workspace.getParent() != null) {
				workspace.getParent().remove(workspace);
			}
		} finally {
			clearing = false;
		}
	}

	/** lets the tabs use short titles when there are many result docks */
	public void maybeAdjustTabs(EyeDock selected) {
		if (supressAutoAdjust) {
			return;
		}
		for (EyeDock dock : frames.values()) {
			dock.configure(selected);
		}
		updateTitles();
	}

	/** the page is put aside (it may be restored later) */
	public void mothball() {
		// Kept so restore can show the same dock again. Only DEACTIVATED is fired here.
		mothballedActive = active;
		if (active != null) {
			active.setActive(false);
			active.fireDockableFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_DEACTIVATED);
		}
		active = null;
	}

	public void moveToEnd(EyeDock dock) {
		JTabbedPane tabs = sides.get(dock);
		if (tabs == null) {
			return;
		}
		boolean selected = tabs.getSelectedComponent() == dock;
		// The removal and reinsertion must not select or activate the neighbouring docks; the
		// selection is put back by hand.
		switching = true;
		try {
			tabs.remove(dock);
			addTab(tabs, dock);
			if (selected) {
				tabs.setSelectedComponent(dock);
			}
		} finally {
			switching = false;
		}
	}

	/** a main dock; its content is set later */
	public EyeDock north(String title, String icon) {
		return north(title, icon, new EyePanel(new BorderLayout()));
	}

	public EyeDock north(String title, String icon, JComponent content) {
		return add(north, new EyeDock(title, icon, content, false));
	}

	public void report(Throwable e) {
		if (alertPanel != null) {
			alertPanel.addAlert(e);
		} else {
			Log.warning(e);
		}
	}

	/** forgets the saved sizes and goes back to the default layout */
	public void resetToDefault() {
		Preferences prefs = prefs();
		prefs.remove(WEST_WIDTH);
		prefs.remove(SOUTH_HEIGHT);
		mgr.resetToDefault();
	}

	/** the page comes back: show what was shown */
	public void restore() {
		if (alertFrame != null) {
			alertPanel.restore(this);
		}
		layoutWorkspace();
		EyeDock dock = mothballedActive;
		mothballedActive = null;
		// The dock may have been destroyed while the page was put aside.
		if (dock != null && frames.containsValue(dock)) {
			showFrame(dock);
		}
	}

	/** remembers the sizes of the sides */
	public void save() {
		Preferences prefs = prefs();
		if (westSplit != null) {
			// The south side is saved as its height from the bottom, so it holds when the window
			// height changes. For a split 800 high with the divider at 520, 280 is saved.
			prefs.putInt(WEST_WIDTH, westSplit.getDividerLocation());
		} else {
			prefs.remove(WEST_WIDTH);
		}
		if (southSplit != null && southSplit.getHeight() > 0) {
			prefs.putInt(SOUTH_HEIGHT, southSplit.getHeight() - southSplit.getDividerLocation());
		} else {
			prefs.remove(SOUTH_HEIGHT);
		}
	}

	public void showFrame(EyeDock dock) {
		if (dock == null) {
			return;
		}
		JTabbedPane tabs = sides.get(dock);
		if (tabs == null) {
			Log.warning("No dock " + dock + " to show");
			return;
		}
		if (tabs.getSelectedComponent() != dock) {
			// Selecting a different tab fires the change listener. Reselecting the current tab
			// fires nothing, so that case activates directly.
			tabs.setSelectedComponent(dock); // activates it through the tab listener
		} else {
			activate(dock);
		}
	}

	public void showFrame(String key) {
		if (key == null || key.trim().isEmpty()) {
			return;
		}
		EyeDock dock = frames.get(key.trim());
		if (dock == null) {
			Log.config("No dock named " + key, "render");
			return;
		}
		showFrame(dock);
	}

	public void showHelp() {
		showHelp((String) null);
	}

	public void showHelp(EyeDock dock) {
		showHelp(dock == null ? null : dock.getHelpKey());
	}

	public void showHelp(String key) {
		new HelpBrowser(HelpService.get().getHelpUrl(key)).showInBalloon(Sizes.getFrameWidth(.7),
				Sizes.getFrameHeight(.8));
	}

	/** shows a server page (such as a backtest report) in a dock of its own */
	public void showUrl(String url) {
		// All URLs share one dock under the key "Report"; a new URL replaces the page shown.
		String key = "Report";
		EyeDock dock = frames.get(key);
		JEditorPane pane;
		if (dock == null) {
			pane = new JEditorPane();
			pane.setEditable(false);
			pane.addHyperlinkListener(new EyeHyperlinkListener());
			dock = north(key, null, new JScrollPane(pane));
			dock.setName(key);
			dock.view = pane;
		} else {
			pane = (JEditorPane) dock.view;
		}
		try {
			// If loading fails, the dock stays but is not brought forward.
			pane.setPage(url);
		} catch (IOException e) {
			report(e);
			return;
		}
		showFrame(dock);
	}

	/** a helper dock whose content comes from a lazy panel */
	public EyeDock south(String title, String icon, LazyPanel content) {
		return add(south, new EyeDock(title, icon, content, false));
	}

	/** a helper dock whose content is made by the runnable when first shown */
	public EyeDock south(String title, String icon, Runnable delayedContent) {
		EyeDock dock = new EyeDock(title, icon, null, true);
		dock.setDelayedContent(delayedContent);
		return add(south, dock);
	}

	public EyeDock west(String title, String icon, JComponent content, int width) {
		// The west side is as wide as the widest width any west dock has asked for.
		westWidth = Math.max(westWidth, width);
		return add(west, new EyeDock(title, icon, content, false));
	}

	private EyeDock add(JTabbedPane tabs, EyeDock dock) {
		// A dock with an existing key replaces the old one, which is fully destroyed first.
		EyeDock old = frames.get(dock.getKey());
		if (old != null && old != dock) {
			destroy(old.getKey());
		}
		frames.put(dock.getKey(), dock);
		sides.put(dock, tabs);
		// Inserting a tab may select it; that must not activate it.
		switching = true;
		try {
			addTab(tabs, dock);
		} finally {
			switching = false;
		}
		layoutWorkspace();
		return dock;
	}

	private void activate(EyeDock dock) {
		EyeDock previous = active;
		if (dock != previous) {
			if (previous != null) {
				previous.setActive(false);
				previous.fireDockableFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_DEACTIVATED);
			}
			active = dock;
			dock.setActive(true);
		}
		// onTabSwitch runs only once resetToDefault has set ready. SHOWN fires every time,
		// ACTIVATED only when the active dock changes.
		if (ready && view != null && !view.isDead()) {
			view.onTabSwitch(previous, dock);
		}
		dock.fireDockableFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_SHOWN);
		if (dock != previous) {
			dock.fireDockableFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_ACTIVATED);
			// the view's own listener of the dock (e.g. a slave updating, a map taking the shared widgets)
			if (dock.getDefaultListener() != null) {
				dock.getDefaultListener().dockableFrameActivated(
						new DockableFrameEvent(dock, DockableFrameEvent.DOCKABLE_FRAME_ACTIVATED));
			}
			maybeAdjustTabs(dock);
		}
	}

	/** in the order of the init index (docks without one keep the order they came in) */
	private void addTab(JTabbedPane tabs, EyeDock dock) {
		int index = 0;
		// New docks go after every dock with the same or lower init index. With indices 1, 2, 2,
		// 5, a dock with index 2 goes in at position 3.
		while (index < tabs.getTabCount()
				&& ((EyeDock) tabs.getComponentAt(index)).getInitIndex() <= dock.getInitIndex()) {
			index++;
		}
		tabs.insertTab(tabTitle(dock), dock.getFrameIcon(), dock, null, index);
	}

	private JTabbedPane createTabs(int placement) {
		JTabbedPane tabs = new JTabbedPane(placement, JTabbedPane.SCROLL_TAB_LAYOUT);
		tabs.setFocusable(false);
		tabs.addChangeListener(e -> {
			// Only user selections get through; changes made by the docker itself set switching or
			// clearing.
			if (switching || clearing) {
				return;
			}
			Component c = tabs.getSelectedComponent();
			if (c instanceof EyeDock) {
				activate((EyeDock) c);
			}
		});
		return tabs;
	}

	/** west | (north over south), leaving out empty sides */
	private void layoutWorkspace() {
		Preferences prefs = prefs();
		JComponent center;
		if (south.getTabCount() > 0) {
			if (southSplit == null) {
				southSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
				southSplit.setResizeWeight(0.65);
				southSplit.setBorder(null);
			}
			southSplit.setTopComponent(north);
			southSplit.setBottomComponent(south);
			// Set later because the split has no height until it is laid out, and only when it is
			// taller than the saved height.
			int height = prefs.getInt(SOUTH_HEIGHT, -1);
			if (height > 0) {
				SwingUtilities.invokeLater(() -> {
					if (southSplit != null && southSplit.getHeight() > height) {
						southSplit.setDividerLocation(southSplit.getHeight() - height);
					}
				});
			}
			center = southSplit;
		} else {
			southSplit = null;
			center = north;
		}
		JComponent all;
		if (west.getTabCount() > 0) {
			if (westSplit == null) {
				westSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
				westSplit.setBorder(null);
			}
			westSplit.setLeftComponent(west);
			westSplit.setRightComponent(center);
			// Uses the saved width, else the widest width requested.
			westSplit.setDividerLocation(prefs.getInt(WEST_WIDTH, westWidth));
			all = westSplit;
		} else {
			westSplit = null;
			all = center;
		}
		// The workspace is refilled only when its content changes.
		if (workspace.getComponentCount() != 1 || workspace.getComponent(0) != all) {
			workspace.removeAll();
			workspace.add(all, BorderLayout.CENTER);
		}
		workspace.revalidate();
		workspace.repaint();
	}

	private Preferences prefs() {
		// Sizes are saved per page class, under "page" when there is no page.
		String page = Env.getPage() == null ? "page" : Env.getPage().getClass().getSimpleName();
		return Preferences.userNodeForPackage(Docker.class).node(page);
	}

	private void remove(EyeDock dock) {
		JTabbedPane tabs = sides.remove(dock);
		frames.remove(dock.getKey());
		if (dock == active) {
			active = null;
		}
		if (tabs != null) {
			switching = true;
			try {
				tabs.remove(dock);
			} finally {
				switching = false;
			}
		}
		// During kill, once the workspace is off the view, no layout is done.
		if (!clearing || workspace.getParent() != null) {
			layoutWorkspace();
		}
	}

	private static String tabTitle(EyeDock dock) {
		String title = dock.getTabTitle();
		if (title == null) {
			title = dock.getFullTitle();
		}
		// Falls back from tab title to full title to key, so a tab always has some text.
		return title == null ? dock.getKey() : title;
	}

	private void updateTitles() {
		for (Map.Entry<EyeDock, JTabbedPane> e : sides.entrySet()) {
			JTabbedPane tabs = e.getValue();
			int i = tabs.indexOfComponent(e.getKey());
			if (i >= 0) {
				EyeDock dock = e.getKey();
				tabs.setTitleAt(i, tabTitle(dock));
				tabs.setIconAt(i, dock.getFrameIcon());
				tabs.setBackgroundAt(i, dock.getTabBackground());
				tabs.setToolTipTextAt(i, dock.getToolTipText());
			}
		}
	}

	/**
	 * The frames by key, in the way of a docking manager.
	 */
	public class Manager {

		/** the dock shown by sliding out of a side; docks here never auto-hide */
		public String getAutohideShowingFrame() {
			return null;
		}

		public DockableFrame getFrame(String key) {
			return frames.get(key);
		}

		public void removeFrame(String key) {
			destroy(key);
		}

		/** the starting layout: first tab of each side, the saved (else default) sizes */
		public void resetToDefault() {
			layoutWorkspace();
			// First tabs are selected without activation; the north dock is activated explicitly
			// below.
			switching = true;
			try {
				for (JTabbedPane tabs : new JTabbedPane[] { west, north, south }) {
					if (tabs.getTabCount() > 0) {
						tabs.setSelectedIndex(0);
					}
				}
			} finally {
				switching = false;
			}
			// Must be set before the activate call below so the view hears the tab switch.
			ready = true;
			updateTitles();
			// the docks on show at the sides are shown now that the page is ready (a lazy dock fills itself)
			for (JTabbedPane tabs : new JTabbedPane[] { west, south }) {
				if (tabs.getSelectedComponent() instanceof EyeDock) {
					((EyeDock) tabs.getSelectedComponent()).fireDockableFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_SHOWN);
				}
			}
			if (north.getTabCount() > 0) {
				activate((EyeDock) north.getComponentAt(0));
			}
		}
	}

}
