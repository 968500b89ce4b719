/*
 * Runs the docked Tools panel that holds the page's tool tree and decides what clicking a node in
 * it does. The constructor registers this instance as the root's concierge and creates the dock,
 * whose restore callback builds the panel and binds the tree back to this view. wrap and replaceOp
 * put it into a mode: they record the target term and its requested type, switch the tree to
 * operators and refresh it, and isNodeShown then filters nodes during that refresh. onFire sends a
 * clicked node to a wrap, a replace, a formula insertion or the focused editor, then leaves the
 * mode. kill drops every reference and marks the view dead.
 */
package eye.swing.common.screen.controltree;

import eye.page.stock.DataEditorPage;
import eye.page.stock.EditorPage;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.ToolTreeVodel;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.swing.ColorService;
import eye.swing.EyeDock;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.swing.stock.EditorView;
import eye.swing.term.widget.OpEditor;
import eye.swing.term.widget.TermView;
import eye.swing.term.widget.ValueTermEditor;
import eye.swing.widget.EyePanel;
import eye.util.Interupt;
import eye.util.logging.Log;
import eye.util.swing.EyeBalloonTip;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.page.Env;
import eye.vodel.term.Operator;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class ConciergeView {
	
	/**
	 * Dock key used by the constructor and by every showFrame call, so they all reach the same
	 * frame.
	 */
	private static final String CONCIERGE_KEY = "Tools";
	
	// The following pointers can be null. Don't REQUIRE them
	public ToolTreeView controlTree;
	public EyeDock dock;
	
	public EyePanel content;
	/**
	 * The CuzView of a DataEditorPage's cuz, or null on any other page; handed to the tree in
	 * restore.
	 */
	private CuzView showIn;
	private boolean dead;
	/**
	 * wrap and replace are each set only after clearState, so at most one is non-null;
	 * requestedType is set with them and read by isNodeShown.
	 */
	private TermView wrap;
	private TermView replace;
	private OpType requestedType;

	public ConciergeView() {
		S.root.concierge = this;
		this.dock = S.docker.south(CONCIERGE_KEY, "wrench-icon", () -> restore());
		this.dock.removeScroller();
		this.dock.includedInExport = false;
	}

	/**
	 * Leaves a pending wrap or replace mode from outside and refreshes the tree so its operator
	 * filter is dropped; does nothing during shutdown or when no mode is active.
	 */
	public static void clearWrapOrReplace() {
		// Only act while the root and its concierge are still alive
		if (S.root != null && 
			!S.root.killing && 
			!S.killing && 
			S.root.concierge != null) {
		ConciergeView current = S.root.concierge;
		if (current != null && current.isActive() && 
				(current.wrap != null ||
				current.replace != null)) {
			current.clearState();
			current.controlTree.update();
		}  
		}
	}
	
	public void doRenderChildren() {
	}

	
	public void insertProp(final ControlTreeVodel.Style style) {
			runOnLoad(() -> {
				controlTree.insertProp(style);
				// Runs after the insertion: the selection is cleared, then a tip in the operator
				// or property colour points at the search box.
				new LazyAction() {
					public void run() {
						controlTree.clearSelection();
						EyeBalloonTip tip = new EyeBalloonTip();
						tip.setFocusable(false);
						if (style == ControlTreeVodel.Style.op)
							tip.show("Select a operator", 
									controlTree.searchBox.getTextField(), ColorService.op);
						else
							tip.show("Select a property", 
									controlTree.searchBox.getTextField(), ColorService.editorPropRef);
					}
				};
			});
	}

	public boolean isActive() {
		return !dead && controlTree != null;
	}
	
	public boolean isDead() {
		return dead;
	}

	/**
	 * Outside a mode every node is shown. In a mode only operator nodes whose return type fits
	 * requestedType pass. When wrapping, the op must also accept the wrapped term as a child,
	 * unless that term is empty. Example: in replace mode an op that returns an acceptable type is
	 * shown, while a property node is hidden.
	 */
	public boolean isNodeShown(ControlNode node) {
		if (dead) 
			throw new Interupt("Concierge was  killed in the middle " +
					"of refreshing, so aborting");
		if (wrap == null && replace == null)
			return true;
		if (node instanceof ToolTreeVodel.OpNode) {
			Operator op = ((ToolTreeVodel.OpNode) node).op;
			if (requestedType.canAcceptOrConvert(op.getReturnType())) {
				if (wrap != null)
					return wrap.vodel.isEmpty() || op.acceptsChild(wrap.vodel);
				if (replace != null)
					return true;
				// Reached only if both modes were cleared after the first check, meaning the state
				// changed mid-refresh; Interupt aborts that refresh.
				if (dead)
					throw new Interupt("Concierge was  killed in the middle " +
							"of refreshing, so aborting");
				Log.warning("Somehow, both wrap and replace "
						+ "became null while refreshing", "control.flow");
				throw new Interupt("Assuming that concierge got killed " +
						"in the middle of refreshing, so aborting");
			}
		}
		return false;
	}

	/**
	 * With assertions on, a second kill fails. The tree is detached from this view before the
	 * reference is dropped, and later calls see isDead.
	 */
	public void kill() {
		assert !dead;
		dead = true;
		if (controlTree != null)
			controlTree.setCurrent(null);
		this.controlTree = null;
		this.dock = null;
		this.content = null;
		this.showIn = null;
		this.wrap = null;
		this.replace = null;
	}

	/**
	 * Same flow as wrap, but the clicked operator replaces the term's op instead of wrapping it.
	 */
	public void replaceOp(final TermView view) {
		runOnLoad(() -> {
			clearState();
			replace = view;
			controlTree.selected = controlTree.showOps;
			requestedType = view.vodel.getRequestedType();
			controlTree.update();
			S.docker.showFrame(CONCIERGE_KEY);
			String message = "<HTML> Replace <b>" + 
				view.vodel.op.toHandle() 
					+ "</b> <br> by clicking on an operator below";
			showToolsForWrapOrInsert(message);
		});
	}

	/**
	 * The panel and showIn are built once, on the first call, and then reused; the tree is fetched
	 * again and re-added on every call.
	 */
	public void restore() {
		if (content == null) {
			this.content = new EyePanel(new MigLayout(new LC().fill().
					noVisualPadding().insets("0").
					width(Sizes.MESSAGE_WIDTH + "px::")));
			if (Env.getPage() instanceof DataEditorPage) {
				DataEditorPage page = (DataEditorPage) Env.getPage();
				showIn = (CuzView)SwingRenderingService.get().ensureWidget(page.cuz);
			} else {
				showIn = null;
			}
			content.setUI(ColorService.propUI.copy());
		}
		this.controlTree = (ToolTreeView) createControlTreeContent();
		content.add(controlTree, new CC().cell(0,0).
				width(Sizes.MESSAGE_WIDTH + "px:70%:").
				grow());
		controlTree.setShowIn(showIn);
		controlTree.setCurrent(this);
		dock.setContentPane(content);
	}

	public void showProp(Prop prop) {
		S.docker.showFrame(CONCIERGE_KEY);
		controlTree.showProp(prop);
	}
	
	public void wrap(final TermView view) {
		runOnLoad(() -> {
			clearState();
			wrap = view;
			requestedType = view.vodel.getRequestedType();
			controlTree.selected = controlTree.showOps;
			controlTree.update();
			S.docker.showFrame(CONCIERGE_KEY);
			String message;
			if (view.vodel.isEmptyValue())
				message = "<HTML>Add an operator by <br>clicking on one below";
			else
				message = "<HTML> Add an operator to wrap <B>" + 
						view.vodel.op.toHandle() + "</b>";
			showToolsForWrapOrInsert(message);
		});
	}

	void clearState() {
		wrap = null;
		requestedType = null;
		replace = null;
	}

	/**
	 * Mode handling comes before focus-based handling, and only wrap and replace clean up the
	 * editor first. The state is cleared and the tree reset even when no branch matched the node.
	 */
	void onFire(ControlNode node) {
		if (wrap != null && node instanceof ToolTreeVodel.OpNode) {
			S.cleanupEditor();
			fireWrap((ToolTreeVodel.OpNode) node);
		} else if (replace != null && node instanceof ToolTreeVodel.OpNode) {
			S.cleanupEditor();
			fireReplace((ToolTreeVodel.OpNode) node);
		} else if (node instanceof LoadTreeVodel.LoadNode) {
			fireInsertFormula(node);
		} else if (S.getLastFocused() instanceof ValueTermEditor) {
			fireAddToValueTerm(node);
		} else if (S.getLastFocused() instanceof OpEditor) {
			fireWrapOrInsertOp(node);
		}
		
		// Restore the control tree to its not-clicked but not-inserting state
		clearState();
		controlTree.reset();
	}

	/**
	 * Reuses the widget already rendered for the page's global control tree and renders it only if
	 * none exists yet.
	 */
	private ControlTreeView createControlTreeContent() {
		EditorPage page = (EditorPage) Env.getPage();
		ToolTreeView tree = (ToolTreeView) page.ensureControlTree().getWidget();
		assert(page.ensureControlTree().isGlobal());
		if (tree == null)
			tree = (ToolTreeView) SwingRenderingService.get()
				.renderVodel(page.ensureControlTree());
		dock.setFocusable(true);
		// If we click on the concierge, focus should go to the search box
		dock.defaultFocus = () -> {
			// Make sure we use the current tree, not the one at creation
			ControlTreeView controlTree = 
					(ControlTreeView) page.ensureControlTree().getWidget();
			assert controlTree != null;
			if (controlTree != null)
			if (controlTree.searchBox != null) {
			return controlTree.searchBox.getTextField();
			}
			return controlTree;
		};
		dock.setDefaultFocusComponent(tree.searchBox.getTextField());
		return tree;
	}

	/**
	 * A property node writes the property's name into the value editor and moves on; an operator
	 * node turns the value term into a call of that op and renders the result.
	 */
	private void fireAddToValueTerm(final ControlNode node) {
		ValueTermEditor editor = (ValueTermEditor) S.getLastFocused();
		ValueTermVodel vodel = editor.vodel;
		assert vodel.isDescendantOf(Env.getPage()) : 
			vodel + "  should be connected to the current page";
		if (node.style == ControlTreeVodel.Style.property) {
			editor.setText(((ToolTreeVodel.PropNode) node).prop.getName());
			editor.finishAndGoToNext();
		} else if (node instanceof ToolTreeVodel.OpNode) {
			ToolTreeVodel.OpNode opNode = (ToolTreeVodel.OpNode) node;
			Operator op = opNode.op;
			TermVodel replacement = vodel.callToExpr(op, false);
			assert (replacement.isDescendantOf(Env.getPage())) : 
				replacement + " is not connected";
			TermView.render(replacement, true);  
		}
	}

	/**
	 * The focused value term's view is passed along only when a ValueTermEditor had focus;
	 * otherwise it is null.
	 */
	private void fireInsertFormula(final ControlNode node) {
		TermView view = null;
		if (S.getLastFocused() instanceof ValueTermEditor) {
			view = (TermView) S.getLastVodel().getWidget();
		}
		EditorView page = (EditorView) S.root;
		page.insertFormula((LoadTreeVodel.LoadNode) node, view, false);
	}

	private void fireReplace(ToolTreeVodel.OpNode node) {
		replace.callInsertOp(node.op, false);
	}

	/**
	 * Differs from fireReplace only in the flag passed to callInsertOp.
	 */
	private void fireWrap(ToolTreeVodel.OpNode node) {
		wrap.callInsertOp(node.op, true);
	}

	private void fireWrapOrInsertOp(final ControlNode node) {
		OpEditor editor = (OpEditor) S.getLastFocused();
		TermVodel vodel = editor.vodel;
		TermView view = (TermView) vodel.getWidget();

		if (node.style == ControlTreeVodel.Style.property) {
			Prop p = ((ToolTreeVodel.PropNode) node).prop;
			view.callInsertProp(p);
		} else if (node instanceof ToolTreeVodel.OpNode) {
			ToolTreeVodel.OpNode opNode = (ToolTreeVodel.OpNode) node;
			Operator op = opNode.op;
			// Passes null as the flag, unlike the wrap and replace paths.
			view.callInsertOp(op, null);
		}
	}


	/**
	 * A dead concierge logs the call and ignores it. The frame is shown in both cases; while
	 * controlTree is still null, which stays so until restore runs, the action is handed to a
	 * LazyAction instead of running at once.
	 */
	private void runOnLoad(Runnable r) {
		if (isDead()) {
			Log.severe("Why are we calling a dead concierge?");
			return;
		}
		if (controlTree == null) {
			S.docker.showFrame(CONCIERGE_KEY);
			// If ops tree wasn't created, wait till it loads, once it loads
			new LazyAction() {
				public void run() {
					r.run();
				}
			};
		} else {
			S.docker.showFrame(CONCIERGE_KEY);
			r.run();
		}
	}

	/**
	 * Points an alert-coloured tip at the search box, and skips it while the application is
	 * shutting down.
	 */
	private void showToolsForWrapOrInsert(String text) {
		new LazyAction() {
			public void run() {
				// Don't show the balloon tip while shutting down
				if (S.killing) {
					return;
				}
				assert !dead : "Why are we asking a dead concierge to show tools?";
				assert controlTree != null;
				EyeBalloonTip tip = new EyeBalloonTip();
				tip.setFocusable(false);
				tip.show(text, 
						controlTree.searchBox.getTextField(), 
						ColorService.alertBackground);
			}
		};
	}
}
