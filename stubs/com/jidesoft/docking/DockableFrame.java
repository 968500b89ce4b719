// Stand-in for JIDE Docking's DockableFrame: a panel with a key, title bar, tab title, icon, content pane and frame listeners; a docking manager lays it out and fires its events.
package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.docking.event.DockableFrameListener;

public class DockableFrame extends JPanel {

	private final String key;
	private String title;
	private String tabTitle;
	private Icon frameIcon;
	private Color tabBackground;
	private Container contentPane;
	private final List<Action> additionalButtonActions = new ArrayList<>();
	private final List<DockableFrameListener> listeners = new CopyOnWriteArrayList<>();
	private Component defaultFocusComponent;
	private Component lastFocusedComponent;
	private boolean active;
	private boolean hidable = true;
	private boolean transientFrame;
	private boolean sideDockAllowed = true;
	private boolean available = true;
	private int initIndex;

	private final JPanel titleBar;
	private final JLabel titleLabel;
	private final JPanel buttonBar;

	public DockableFrame(String key, Icon icon) {
		super(new BorderLayout());
		this.key = key;
		this.title = key;
		this.frameIcon = icon;

		titleLabel = new JLabel(key, icon, JLabel.LEADING);
		titleLabel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		buttonBar = new JPanel(new FlowLayout(FlowLayout.TRAILING, 1, 0));
		buttonBar.setOpaque(false);
		titleBar = new JPanel(new BorderLayout());
		titleBar.add(titleLabel, BorderLayout.CENTER);
		titleBar.add(buttonBar, BorderLayout.EAST);
		updateTitleBar();

		contentPane = new JPanel(new BorderLayout());
		add(titleBar, BorderLayout.NORTH);
		add(contentPane, BorderLayout.CENTER);
	}

	public String getKey() {
		return key;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		String old = this.title;
		this.title = title;
		updateTitleBar();
		firePropertyChange("title", old, title);
	}

	/** the text of the frame's tab; the title when none was set */
	public String getTabTitle() {
		return tabTitle != null ? tabTitle : title;
	}

	public void setTabTitle(String tabTitle) {
		String old = this.tabTitle;
		this.tabTitle = tabTitle;
		firePropertyChange("tabTitle", old, tabTitle);
	}

	public Icon getFrameIcon() {
		return frameIcon;
	}

	public void setFrameIcon(Icon icon) {
		Icon old = frameIcon;
		frameIcon = icon;
		updateTitleBar();
		firePropertyChange("frameIcon", old, icon);
	}

	/** background of the frame's tab; null for the default */
	public Color getTabBackground() {
		return tabBackground;
	}

	public void setTabBackground(Color color) {
		Color old = tabBackground;
		tabBackground = color;
		firePropertyChange("tabBackground", old, color);
	}

	public Container getContentPane() {
		return contentPane;
	}

	public void setContentPane(Container c) {
		if (c == null)
			throw new IllegalArgumentException("content pane cannot be null");
		if (contentPane != null && contentPane.getParent() == this)
			remove(contentPane);
		contentPane = c;
		add(c, BorderLayout.CENTER);
		revalidate();
		repaint();
	}

	/** adds a button for the action to the frame's title bar */
	public void addAdditionalButtonActions(Action action) {
		additionalButtonActions.add(action);
		JButton button = new JButton(action);
		if (action.getValue(Action.SMALL_ICON) != null)
			button.setHideActionText(true);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		button.setFocusable(false);
		buttonBar.add(button);
		buttonBar.revalidate();
	}

	public List<Action> getAdditionalButtonActions() {
		return new ArrayList<>(additionalButtonActions);
	}

	public void addDockableFrameListener(DockableFrameListener l) {
		listeners.add(l);
	}

	public void removeDockableFrameListener(DockableFrameListener l) {
		listeners.remove(l);
	}

	public DockableFrameListener[] getDockableFrameListeners() {
		return listeners.toArray(new DockableFrameListener[0]);
	}

	/** tells every listener about the event with the given DockableFrameEvent id */
	public void fireDockableFrameEvent(int id) {
		DockableFrameEvent e = new DockableFrameEvent(this, id);
		for (DockableFrameListener l : listeners) {
			switch (id) {
			case DockableFrameEvent.DOCKABLE_FRAME_SHOWN:
				l.dockableFrameShown(e);
				break;
			case DockableFrameEvent.DOCKABLE_FRAME_HIDDEN:
				l.dockableFrameHidden(e);
				break;
			case DockableFrameEvent.DOCKABLE_FRAME_ACTIVATED:
				l.dockableFrameActivated(e);
				break;
			case DockableFrameEvent.DOCKABLE_FRAME_DEACTIVATED:
				l.dockableFrameDeactivated(e);
				break;
			case DockableFrameEvent.DOCKABLE_FRAME_AUTOHIDE_SHOWING:
				l.dockableFrameAutohideShowing(e);
				break;
			// Only five ids are handled here; JIDE's DockableFrameEvent has more, such as added,
			// removed, docked and floating, and those throw in this stub.
			default:
				throw new IllegalArgumentException("unknown dockable frame event id " + id);
			}
		}
	}

	public boolean isActive() {
		return active;
	}

	/** marks the frame (de)activated; the docking manager fires the matching event */
	public void setActive(boolean active) {
		if (this.active == active)
			return;
		this.active = active;
		updateTitleBar();
		repaint();
	}

	public boolean isAvailable() {
		return available;
	}

	/** an unavailable frame is kept by the docking manager but not shown */
	public void setAvailable(boolean available) {
		boolean old = this.available;
		this.available = available;
		firePropertyChange("available", old, available);
	}

	/** the order of the frame among the frames of its side (lower first; equal ones keep the order they came in) */
	public int getInitIndex() {
		return initIndex;
	}

	public void setInitIndex(int initIndex) {
		this.initIndex = initIndex;
	}

	public Component getDefaultFocusComponent() {
		return defaultFocusComponent;
	}

	public void setDefaultFocusComponent(Component c) {
		defaultFocusComponent = c;
	}

	public Component getLastFocusedComponent() {
		return lastFocusedComponent;
	}

	public void setLastFocusedComponent(Component c) {
		lastFocusedComponent = c;
	}

	/** focuses the last focused component, else the default focus component */
	@Override
	public void requestFocus() {
		Component c = lastFocusedComponent != null ? lastFocusedComponent : defaultFocusComponent;
		if (c != null)
			c.requestFocus();
		else
			super.requestFocus();
	}

	public boolean isHidable() {
		return hidable;
	}

	public void setHidable(boolean hidable) {
		this.hidable = hidable;
	}

	public boolean isTransient() {
		return transientFrame;
	}

	public void setTransient(boolean transientFrame) {
		this.transientFrame = transientFrame;
	}

	/**
	 * Always true in this stub, which has no setSideDockAllowed as JIDE's frame does.
	 */
	public boolean isSideDockAllowed() {
		return sideDockAllowed;
	}

	/** drops listeners, actions and focus references; the frame is not used again */
	public void dispose() {
		if (active)
			setActive(false);
		listeners.clear();
		additionalButtonActions.clear();
		buttonBar.removeAll();
		defaultFocusComponent = null;
		lastFocusedComponent = null;
	}

	private void updateTitleBar() {
		titleLabel.setText(title);
		titleLabel.setIcon(frameIcon);
		String state = active ? "active" : "inactive";
		Color bg = UIManager.getColor("DockableFrame." + state + "TitleBackground");
		if (bg == null)
			bg = UIManager.getColor("InternalFrame." + state + "TitleBackground");
		Color fg = UIManager.getColor("DockableFrame." + state + "TitleForeground");
		if (fg == null)
			fg = UIManager.getColor("InternalFrame." + state + "TitleForeground");
		if (bg != null)
			titleBar.setBackground(bg);
		if (fg != null)
			titleLabel.setForeground(fg);
	}
}
