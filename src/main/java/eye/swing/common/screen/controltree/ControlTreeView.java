/*
 * Builds a searchable tree panel. A quick-filter text field wraps the vodel's source tree model in
 * a filterable display model, a JTree renders that display model, and a side box shows the label,
 * name and description of the selected node. Each filter refresh schedules updateFromModel, which
 * retitles the search border with a result count and chooses how much of the tree to expand.
 * Clicking a leaf, or pressing Enter or Tab on it, fires it: the node runs itself when it is
 * Runnable, then registered listeners are called. On a branch the same actions toggle expansion
 * and record the user's choice.
 */
package eye.swing.common.screen.controltree;

import com.jidesoft.filter.Filter;
import com.jidesoft.grid.QuickFilterField;
import com.jidesoft.tree.FilterableTreeModel;
import com.jidesoft.tree.QuickTreeFilterField;
import com.jidesoft.tree.TreeUtils;

import eye.page.stock.NavService;
import eye.service.ServiceEnv;
import eye.swing.AbstractView;
import eye.swing.ColorService;
import eye.swing.LazyAction;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.menu.EyePopupMenu;
import eye.swing.term.widget.JMultiLineToolTip;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.util.swing.KeyStrokeUtil;
import eye.util.swing.SwingUtil;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.event.VodelRefreshEvent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * 
 * This uses a JIdeSoft filtered Tree to created a filtered display or tree.
 * 
 * It also supports:
 * 
 * tooltips for the leaf nodes
 * 
 * push things into the search bar
 * 
 * 
 *
 */
public class ControlTreeView<Vodel extends ControlTreeVodel> extends
		AbstractView<Vodel> implements VodelRefreshEvent.VodelRefreshHandler {

	/**
	 * Carries the node the menu was last aimed at; the selection listener updates current and
	 * hides the menu on every selection change.
	 */
	public static class ContextMenu extends EyePopupMenu {

		public ControlNode current;
	}

	/**
	 * Called by fire(ControlNode) for each leaf activation, after the node's own run() when the
	 * node is Runnable.
	 */
	public interface ActionNodeListener {
		void onFired(ControlNode n);
	}

	// search text field

	public QuickTreeFilterField searchBox;
	/**
	 * Filtered view over getSource() that the JTree displays, so nodes hidden by the search are
	 * absent from it; getDisplayRoot reads its root.
	 */
	public FilterableTreeModel displaySource;
	private TitledBorder searchBorder;

	public JTree tree;
	/**
	 * Created by createToolTips; displayToolTip returns early while this is null, but
	 * clearSelection dereferences it directly.
	 */
	public TooltipBox toolTipBox;

	// registered to listen when a leaf is fired
	public List<ActionNodeListener> actionListeners;
	/**
	 * Set by displayToolTip(ControlNode) even when the view is not showing.
	 */
	public ControlNode currentNode;
	public ContextMenu contextMenu = null;
	protected MigPanel searchPanel;
	public JScrollPane treeScroller;
	protected EyePanel treePanel;

	@Override
	public void display() {

		// Order matters: createTree needs displaySource and searchBox from createFilter,
		// fillTooltipPanel needs toolTipBox, updateFromModel needs searchBorder, searchPanel and
		// tree, and fill needs searchPanel and treeScroller.
		setLayout(new MigLayout(MigPanel.layoutLC().fill()));
		createFilter();
		createTree();
		createToolTips();
		fillTooltipPanel();
		updateFromModel();

		fill();

		customizeColors();
	}

	/**
	 * Shows the label, name and description of a node in the tooltip box.
	 */
	public void displayToolTip(Color color, String label, String name,
			String description) {
		if (toolTipBox == null)
			return;

		// Two layouts: when the label differs from the name, the label appears large and coloured
		// with the name in parentheses beneath; otherwise only the name is shown as a heading. A
		// null label takes the second branch, and "Price" versus "price" takes the first because
		// equals is case-sensitive.
		String prefix = Sizes.getScaledHTMLHeader();

		if (label != null && !label.equals(name))
			toolTipBox
					.setText(prefix
							+ Styles.Fonts.s7(label, "#34507f")
							+ "<br/>("
							+ Styles.Fonts.s4(name)
							+ ") <br/>"
							+ (description)
							+ "</p></body></HTML>");

		else
			toolTipBox
					.setText(prefix
							+ "<h2>" + name + "</h2>"
							+ description + "</body></HTML>");
	}

	public void expandAll() {
		expand(true);
	}

	/**
	 * Expands every first-level node plus any deeper node the user opened, leaving the others as
	 * they are; returning true keeps apply walking the whole tree.
	 */
	public void expandForDefault() {
		ControlTreeVodel.RootNode root = getDisplayRoot();

		root.apply(child -> {
			if (child.isUserOpened() || child.getParent() == root) {
				expand(child);
			}
			// return true to continue loop
			return true;
		});
	}

	/**
	 * Expansion depends on how many leaves survived the filter. Under 20, everything is expanded.
	 * From 20 to 99, only nodes flagged openInSearch or user-opened are opened and the rest are
	 * collapsed. At 100 or more, the default layout is used. For example, 57 matches take the
	 * middle branch.
	 */
	public void expandForSearch(int numItems) {

		if (numItems < 20)
			expandAll();

		else if (numItems < 100) {

			// Root of the filtered model, so only nodes still displayed are visited.
			final ControlTreeVodel.RootNode r = (ControlTreeVodel.RootNode) displaySource.getRoot();

			r.apply(n -> {
				if (n.openInSearch || n.isUserOpened()) {
					tree.expandPath(new TreePath(n.getPath()));

				} else
					tree.collapsePath(new TreePath(n.getPath()));

				return true;
			});
		} else {
			expandForDefault();
		}
	}

	/**
	 * A Runnable node runs first, then each listener in list order; a listener that throws is
	 * reported and the remaining listeners are skipped.
	 */
	public void fire(final ControlNode node) {

		if (node instanceof Runnable)
			((Runnable) node).run();

		if (actionListeners != null)
			for (ActionNodeListener listener : actionListeners)
				try {
					listener.onFired(node);
				} catch (Throwable e) {
					ServiceEnv.report(e);
					return;
				}

	}

	/**
	 * Need to look at the leaf node style to determine color.
	 */
	public static Color getColor(ControlNode value, boolean isFirstLevel) {
		// Maps the node style to a colour; actionRoot depends on whether the node sits on the
		// first level, and styles not listed get black.
		switch (value.style) {
		case newItem:
			return ColorService.input;

		case institutionalProperty:
			return ColorService.institutionalPropRef;
		case property:
			return ColorService.editorPropRef;

		case propertyRoot:
			return ColorService.treePropCat;
		case op:
		case opRoot:
			return ColorService.op;

		case institutionalOp:
			return ColorService.institutionalOp;

		case actionRoot:
			if (isFirstLevel)
				return ColorService.tableHeader;
			return ColorService.treeCat3;

		default:
			break;
		}

		return Color.black;
	}

	public ControlTreeVodel.RootNode getDisplayRoot() {
		return (ControlTreeVodel.RootNode) tree.getModel().getRoot();
	}

	public DefaultTreeModel getSource() {
		return vodel.getSource();
	}

	public boolean hasContent() {
		// Content means more than one child under the display root, so a tree with a single
		// top-level entry reports false.
		return tree.getModel().getChildCount(getDisplayRoot()) > 1;
	}

	@Override
	public void onRefresh(VodelRefreshEvent e) {
		// Only DATA refresh events reload the tree; other property names are ignored.
		if (e.propName == VodelRefreshEvent.DATA)
			refreshData();
	}

	public void refreshData() {
		// The tree is hidden while its display model is rebound to the current source and the
		// source reloaded, then shown again.
		tree.setVisible(false);
		displaySource.setActualModel(getSource());
		getSource().reload();
		tree.setVisible(true);
	}

	public void selectNode(ControlNode n) {

		// The path comes from the filtered model, so n is expected to be present in the current
		// display.
		TreeNode[] nodes = ((FilterableTreeModel) tree.getModel())
				.getPathToRoot(n);
		TreePath tpath = new TreePath(nodes);
		tree.scrollPathToVisible(tpath);
		tree.expandPath(tpath);
		tree.setSelectionPath(tpath);
	}

	public void setCellRenderer() {
		tree.setCellRenderer(SwingRenderingService.get().cellRenderer);
	}

	// Restore the vodel's default tip

	protected void clearSelection() {
		// The tooltip box falls back to the vodel's default tip after the selection is cleared.
		tree.clearSelection();
		toolTipBox.setText(vodel.getToolTip());

	}

	protected void collapse(ControlNode node) {
		assert tree != null;
		tree.collapsePath(new TreePath(node.getPath()));
	}

	/**
	 * This is used when filter changes and we see no reason to reshow the
	 * expansion state, rather we want to keep it just the way the user left it.
	 * But things that were not user opened should be collapsed.
	 */
	protected void collapseNonUserOpened() {
		// Everything is collapsed first, so that afterwards only user-opened nodes are
		// re-expanded; expandPath also opens their ancestors.
		TreeUtils.expandAll(tree, false);

		ControlTreeVodel.RootNode root = getDisplayRoot();
		root.apply(child -> {
			if (child.isUserOpened())
				expand(child);
			return true;
		});
	}

	protected void createToolTips() {
		toolTipBox = new TooltipBox();
	}

	protected void customizeColors() {
		// Replaces this panel's UI with a copy of the shared propUI.
		setUI(ColorService.propUI.copy());
	}

	protected void displayToolTip(ControlNode n) {
		currentNode = n;
		assert n != null;

		// The node is recorded before this check, so currentNode follows the selection even while
		// the panel is hidden.
		if (!isShowing())
			return;

		assert SwingRenderingService.get().cellRenderer != null;
		Color color = SwingRenderingService.get().cellRenderer.getColor(n);

		displayToolTip(color, n.getLabel(), n.getName(),
				n.getPrettyDescription());
	}

	/**
	 * Override this to enable other kinds of key panels.
	 * 
	 * @param keyCode
	 * @param e
	 */
	protected void doKeyPressed(int keyCode, KeyEvent e) {

	}

	/**
	 * Do not search the tree for commands, individual tree can handle as needed
	 * 
	 * @param text
	 */
	protected boolean doSearchCommand(String text) {
		// Returning true from an override makes setSearchingText stop before the vodel search or
		// the filter is updated.
		return false;
	}

	protected final void expand(boolean all) {
		try {
			// true uses the two-argument TreeUtils.expandAll, false the one-argument form; an
			// index error thrown during expansion is logged as a warning instead of propagating.
			if (all)
				TreeUtils.expandAll(tree, all);
			else
				TreeUtils.expandAll(tree);
		} catch (ArrayIndexOutOfBoundsException ex) {
			Log.warning(ex);
		}
	}

	// opens tree so that children are shown
	protected void expand(ControlNode node) {
		// JTree.expandPath also expands every ancestor of the node.
		tree.expandPath(new TreePath(node.getPath()));
	}

	protected void fill() {

		treePanel = new EyePanel(new BorderLayout());
		treePanel.add(searchPanel, BorderLayout.NORTH);
		treePanel.add(treeScroller, BorderLayout.CENTER);
		// The tree panel is docked west, with a minimum of 300px and a preferred width of 40%.
		add(treePanel,
				new CC().growX().alignY("bottom").dockWest()
						.width("300px:40%"));
	}

	protected void fillSearchPanel() {
		searchPanel.add(searchBox, new CC().cell(0, 0));
	}

	protected void fillTooltipPanel() {
		// The tooltip box flows vertically in the remaining space, at least 350px wide and growing
		// vertically.
		add(toolTipBox, new CC().flowY().width("350px::").growY()
				.gap("5px", "5px", "2px", "2px"));
	}

	protected boolean isSortedBasedOnStartsWith() {
		return false;
	}

	/**
	 * Override this to display a different popup based on the child.
	 * 
	 * @param target
	 * @return
	 */
	protected EyePopupMenu popupMenu(ControlNode target) {
		return contextMenu;
	}

	protected void updateFromModel() {
		// The title stays "Filter by" when no leaf is hidden; otherwise the count is appended, for
		// example 1 gives "Filter by 1 result" and 12 gives "Filter by 12 results".
		String statusLabel = "Filter by ";

		int filtered = TreeUtils.getLeafCount(displaySource);
		int all = TreeUtils.getLeafCount(getSource());
		if (filtered != all) {
			if (filtered == 1)
				statusLabel += filtered + " result";
			else
				statusLabel += filtered + " results";
		}

		searchBorder.setTitle(statusLabel);

		if (searchPanel.isShowing())
			searchPanel.updateUI();

		// Selection is cleared and the tree is reset to the user-opened baseline before choosing
		// the expansion, so expansion left by an earlier search does not persist.
		tree.clearSelection();

		collapseNonUserOpened();
		// filtered < all means the search hides some leaves.
		if (filtered < all)
			expandForSearch(filtered);
		else
			// as we show all -
			expandForDefault();
	}

	private void createFilter() {

		// The display model comes from the createDisplayTreeModel override below rather than the
		// default.
		searchBox = new QuickTreeFilterField(getSource()) {

			// This hack allows us to react to the actual model based on
			// being in the event pump. If we were not in the event
			// pump - it is possible that the view is not updateable.
			@Override
			protected FilterableTreeModel createDisplayTreeModel(
					TreeModel model) {

				return new FilterableTreeModel(model) {

					@Override
					public void refresh() {
						// After each refresh, updateFromModel is scheduled through LazyAction
						// instead of running inline; the null check skips this while tree has not
						// yet been assigned by createTree.
						super.refresh();
						if (tree != null) {

							new LazyAction() {
								@Override
								public void run() {
									updateFromModel();
								}
							};

						}
						assert SwingUtilities.isEventDispatchThread();
					}
				};
			}

			/*
			 * This is the container for all the systems that drive the search.
			 * Without regex, a non-empty search lets each ControlNode decide
			 * whether it is included.
			 */
			@Override
			protected Filter createFilter() {
				return new QuickFilterField.FieldFilter() {

					public boolean isValueFiltered(Object target) {
						// Regex searches and empty text use the field's default matching;
						// otherwise a ControlNode is filtered out when isIncluded is false, and
						// other objects use the default.
						if (isRegexEnabled() || StringUtil.isEmpty(getSearchingText()))
							return super.isValueFiltered(target);
						else {
							if (target instanceof ControlNode) {
								ControlNode node = (ControlNode) target;
								return !node.isIncluded();
							} else 
								return super.isValueFiltered(target);
						}

					}

					@Override
					public void setSearchingText(String text) {

						assert vodel.getSource() != null;

						// Subclass search commands are checked before anything else and consume
						// the text when they match.
						boolean commandFound = doSearchCommand(text);

						if (commandFound)
							return;

						assert displaySource == null
								|| vodel.getSource() == displaySource
										.getActualModel() : "display source:"
								+ displaySource;
						// The vodel updates its nodes for the new text before
						// super.setSearchingText triggers filtering, which reads isIncluded from
						// those nodes.
						vodel.updateSearch(text,
								ControlTreeView.this.isSortedBasedOnStartsWith(),
								searchBox.isRegexEnabled());
						super.setSearchingText(text);
					}
				};

			}
		};

		searchBox.setColumns(18);

		// A preset vodel filter is applied with zero delay, so it takes effect at once; this runs
		// before displaySource is assigned, so the assertion above sees null.
		if (vodel.filter != null) {
			searchBox.setSearchingDelay(0);
			searchBox.setSearchingText(vodel.filter);
		}
		// hook up the down key to move into tree their also
		searchBox.getTextField().addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(KeyEvent e) {
				// Enter selects and fires the first visible leaf of the filtered tree in
				// depth-first order, if any exists.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {

					ControlNode root = (ControlNode) displaySource.getRoot();
					if (displaySource.getChildCount(root) > 0) {
						ControlNode node = getFirstOpenLeaf(root);
						if (node != null) {
							selectNode(node);
							fire(node);
						}
					}
				}

			}

			@Override
			public void keyReleased(KeyEvent e) {

				int code = e.getKeyCode();

				// Down or Tab moves focus into the tree and selects the first row, and the
				// selection listener then shows that row's tip.
				if (code == KeyEvent.VK_DOWN || code == KeyEvent.VK_TAB) {
					// just by selecting we show the tooltip
					tree.addSelectionPath(tree.getAnchorSelectionPath());
					tree.requestFocus();
					tree.setSelectionRow(0);
				}
			}

			@Override
			public void keyTyped(KeyEvent e) {

			}
		});
		searchBox.getTextField().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {

				// A left click in the search field clears the tree selection and restores the
				// default tip.
				if (SwingUtil.isLeftMouseButton(e))
					clearSelection();

			}
		});

		displaySource = searchBox.getDisplayTreeModel();
		// The whole tree is filtered immediately, and parents with no remaining children are
		// hidden by setHideEmptyParentNode below.
		displaySource.setFilterEntireTreeImmediately(true);
		searchBox.setHintText(vodel.searchHint);
		searchBox.setHideEmptyParentNode(true);
		searchBox.setBackground(Color.white);

		searchPanel = new MigPanel(new LC().insets("0").noVisualPadding()
				.gridGap("0", "0"));
		searchPanel.setFont(Styles.Fonts.sectionLabel);
		searchBorder = new TitledBorder("Filter By");
		searchBorder.setTitleColor(Color.white);
		searchPanel.setBorder(searchBorder);
		fillSearchPanel();
	}

	private void createTree() {
		// The tree shows the filtered model, so hidden nodes are never rendered or hit-tested.
		tree = new JTree(displaySource) {

			@Override
			public JToolTip createToolTip() {
				JMultiLineToolTip tool = new JMultiLineToolTip(300);
				tool.setBackground(ColorService
						.getBackgroundFor(ColorService.editorVarRef));
				return tool;
			}

			/**
			 * Need to get tooltip for node so tool tip display for node so we
			 * can show right length - also we need to force the node to be
			 * visible to trigger the tooltip display.
			 */
			@Override
			public String getToolTipText(MouseEvent evt) {
				// Off-row positions give no tooltip. Hovering selects the row, which updates the
				// tooltip box through the selection listener, and the tip text comes from this
				// panel's getToolTipText rather than the node's.
				if (getRowForLocation(evt.getX(), evt.getY()) == -1) {
					return null;
				}
				TreePath curPath = getPathForLocation(evt.getX(), evt.getY());
				tree.setSelectionPath(curPath);

				return ControlTreeView.this.getToolTipText();
			}

			@Override
			public void scrollRectToVisible(Rectangle contentRect) {
				// Narrowing the rectangle to 1 pixel keeps scrolling from shifting horizontally
				// toward the end of long rows.
				contentRect.width = 1;
				super.scrollRectToVisible(contentRect);
			}

			@Override
			protected void paintComponent(Graphics g) {

				// Nothing is painted when the vodel root has no children; paint failures are
				// reported silently and the nav service is updated instead of the error
				// propagating.
				if (vodel.root.getChildCount() > 0)
					try {
						super.paintComponent(g);
					} catch (Throwable e) {
						SwingRenderingService.get().silentReport(e);
						NavService.get().update();
					}
			}

		};

		/*
		 * On mouseover - highlight row and update current node tip
		 */
		tree.setUI(new EyeBasicTreeUI());
		tree.addMouseMotionListener(new MouseMotionAdapter() {

			double lastX;
			double maxX;

			double lastY;

			// Hovering selects rows, but a fast rightward move is skipped. For example, with the
			// last selection at x=100 and y=50, maxX is negative infinity, so moving to x=150 and
			// y=55 sets maxX to 150; xDiff is 50, above 40 and above yDiff of 5, so the row is not
			// selected. A move more than 5px left of maxX is never skipped, nor is the first
			// hover, while lastX is 0.
			public void mouseMoved(MouseEvent e) {
				TreePath curPath = tree.getPathForLocation(e.getX(), e.getY());

				if (curPath != null && curPath != tree.getSelectionPath()) {

					// see if mouse is moving too fast
					if (lastX != 0) {
						double xDiff = e.getX() - lastX;
						double yDiff = e.getY() - lastY;

						if (maxX - e.getX() > 5) {

							// going back to left
						} else {
							maxX = Math.max(maxX, e.getX());

							if (xDiff > 40 && xDiff > yDiff)
								return;

						}
					}

					tree.setSelectionPath(curPath);
					lastX = e.getX();
					lastY = e.getY();
					maxX = Double.NEGATIVE_INFINITY;
				}
			}
		});

		tree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);

		// A non-null tip text registers the tree with the ToolTipManager, so the
		// getToolTipText(MouseEvent) override is consulted.
		tree.setToolTipText("");
		tree.setRootVisible(false);
		tree.setShowsRootHandles(false);
		tree.putClientProperty("JTree.lineStyle", "None");
		// give search control when character is typed while tree is focused

		tree.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {

				// Typed characters are forwarded to the search field and focus moves there, so
				// typing while the tree has focus edits the filter.
				if (e.getKeyChar() != 0) {
					searchBox.getTextField().dispatchEvent(e);
					searchBox.getTextField().requestFocus();
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {

			}

			@Override
			public void keyReleased(KeyEvent e) {

			}

		});

		searchBox.setTree(tree);
		searchBox.getTextField().setRequestFocusEnabled(true);

		setCellRenderer();

		treeScroller = new JScrollPane(tree);
		treeScroller
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		treeScroller.setBorder(null);
		treeScroller.setDoubleBuffered(true);

		hookupTreeEvents();

	}

	private final void fire(final TreePath path) {
		if (path == null)
			return;
		// Leaves fire; branches toggle expansion and record userOpened, which
		// collapseNonUserOpened, expandForDefault and expandForSearch read later.
		ControlNode node = (ControlNode) path.getLastPathComponent();

		if (node.isLeaf())
			fire(node);
		else if (tree.isCollapsed(path)) {
			node.setUserOpened(true);
			tree.expandPath(path);
		} else {
			node.setUserOpened(false);
			tree.collapsePath(path);
		}
	}

	/**
	 * Recursively looks thru the tree searching for the first leaf that is
	 * rendered
	 * 
	 * @param parent
	 * @return
	 */
	private ControlNode getFirstOpenLeaf(ControlNode parent) {
		// Depth-first over the filtered model, skipping children whose path is not visible because
		// an ancestor is collapsed; returns null when no visible leaf exists.
		int count = displaySource.getChildCount(parent);
		if (count == 0) {
			return null;
		} else {

			for (int i = 0; i < count; i++) {
				ControlNode child = (ControlNode) displaySource.getChild(
						parent, i);
				boolean visible = tree.isVisible(new TreePath(child.getPath()));
				if (visible) {
					if (child.isLeaf()) {
						return child;
					} else {
						ControlNode open = getFirstOpenLeaf(child);
						if (open != null)
							return open;
					}
				}
			}
		}
		return null;

	}

	private void hookupTreeEvents() {
		// Each selection change points the context menu at the new node and hides it, then updates
		// the tooltip box on the event thread.
		tree.addTreeSelectionListener((e) -> {

				TreePath curPath = e.getPath();
				ControlNode n = (ControlNode) curPath.getLastPathComponent();
				if (contextMenu != null) {
					contextMenu.current = n;
					contextMenu.setVisible(false);
				}

				SwingRenderingService.runOnEventThread(() ->displayToolTip(n), true);
			
		});

		tree.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent evt) {

				if (SwingUtil.isLeftMouseButton(evt)) {
					// getTreePath below may return a branch even when the click lands beside the
					// row.
					final TreePath path = getTreePath(evt);

					Log.config(() -> "Fire:" + path, "controlTree");
					fire(path);
				}
			}

			@Override
			public void mousePressed(MouseEvent evt) {

				// Both press and release are checked, because platforms differ in which event is
				// the popup trigger.
				if (evt.isPopupTrigger())
					checkForContextMenu(evt);

			}

			@Override
			public void mouseReleased(MouseEvent evt) {

				if (evt.isPopupTrigger())
					checkForContextMenu(evt);

			}

			protected TreePath checkForContextMenu(MouseEvent evt) {
				Log.config(() -> "Check for context menu", "controlTree");

				TreePath curPath = getTreePath(evt);
				if (curPath == null)
					return null;

				if (evt.isPopupTrigger()) {
					ControlNode node = (ControlNode) curPath
							.getLastPathComponent();

					EyePopupMenu menu = popupMenu(node);
					if (menu != null)
						menu.show(tree, evt.getX(), evt.getY());

					evt.consume();
				}
				return curPath;
			}

			// An exact hit is tried first; otherwise the nearest row is used only when it is a
			// branch. A click in blank space beside a branch still toggles it, but a leaf needs a
			// direct hit.
			protected TreePath getTreePath(MouseEvent evt) {
				TreePath curPath = tree.getPathForLocation(evt.getX(),
						evt.getY());
				if (curPath == null) {
					TreePath maybeUse = tree.getClosestPathForLocation(
							evt.getX(), evt.getY());
					if (maybeUse != null) {
						Object val = maybeUse.getLastPathComponent();
						if (val instanceof ControlNode
								&& !((ControlNode) val).isLeaf())
							curPath = maybeUse;
					}
				}
				return curPath;
			}
		});

		tree.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {

				// Shift combinations are ignored entirely, including by doKeyPressed.
				if (e.isShiftDown()) {
					return; // ignore shift keys
				}
				boolean control = KeyStrokeUtil.isControlDown(e);

				int keyCode = e.getKeyCode();
				// Enter or Tab without control fires the lead selection, control with Up returns
				// focus to the search field, and every other key goes to doKeyPressed.
				if (!control
						&& (keyCode == KeyEvent.VK_ENTER || keyCode == KeyEvent.VK_TAB)) {
					// just by selecting we show the tooltip
					TreePath path = tree.getSelectionModel()
							.getLeadSelectionPath();
					fire(path);
					e.consume();
				} else if (control && keyCode == KeyEvent.VK_UP) {
					searchBox.getTextField().requestFocus();
					e.consume();
				} else {
					doKeyPressed(keyCode, e);
				}

			}
		});
	}

}
