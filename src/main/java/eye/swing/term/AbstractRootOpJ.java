/*
 * Turns a root term vodel into a dock frame holding an editable term tree. `renderRoot` skips
 * roots marked never-rendered and looks up the concrete renderer, whose `render` builds gradient
 * wrapper panels and asks the subclass's `createFrame` for a dock. It then builds a RootTermView
 * inside a focus-cycle TermContainer and adds an "Add new clause" button when the root takes
 * boolean clauses. Last, it installs a screenshot supplier, keyboard navigation and a
 * default-focus rule on the dock. The static `addClause` decides whether a new clause is appended
 * as an argument or joined on with an AND operator.
 */
package eye.swing.term;

import eye.prop.OpType;
import eye.service.ServiceEnv;
import eye.swing.EditableWrapper;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.GradientPanelUI;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.term.widget.RootTermView;
import eye.swing.term.widget.TermButton;
import eye.swing.term.widget.TermContainer;
import eye.swing.term.widget.TermNavigator;
import eye.swing.term.widget.TermView;
import eye.swing.widget.EyePanel;
import eye.util.ExceptionUtil;
import eye.util.swing.ImageUtil;
import eye.vodel.page.Env;
import eye.vodel.term.AbstractBossOp;
import eye.vodel.term.AbstractSeqOp;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.PanelUI;

public abstract class AbstractRootOpJ extends OpRenderer {

	/**
	 * Adds a new clause to the root's first child, unless either is read only.
	 */
	public static void addClause(RootTermVodel root) {
		
		// Assumes the root has at least one child; an empty root fails here.
		TermVodel child = root.getChild(0);
		if (!root.isReadOnly() && !child.isReadOnly()) {
			final TermView view = (TermView) child.getWidget();
			// Because `&&` binds tighter than `||`, this reads as: a sequence op whose arguments
			// are boolean ops, or any boss op, takes a new argument directly.
			if (child.op instanceof AbstractSeqOp && ((AbstractSeqOp)child.op).argType.equals(OpType.boolOp) ||
					child.op instanceof AbstractBossOp) {
				view.callAddArg();
			}  else if (child.op instanceof AbstractSeqOp && ((child.verticalLayout) || !OpType.boolOp.accepts(child.op.opType))) {
				view.callAddArg();
			} else {
				view.callInsertOp(Ops.AND, true);
			}
		
			// Focus is requested later through LazyAction, after the structural change has been
			// applied.
			new LazyAction () {
				@Override
				public void run () {
					view.requestFocus();
				}
			};
		} else {
			ServiceEnv.report("Cannot add clause to " + child + " it is read only");
		}
		
	}
	

	/**
	 * Entry point for rendering a root.
	 */
	public static void renderRoot(final RootTermVodel child) {
		if (child.isNeverRendered()) return;
		
		// Assumes the service returns an AbstractRootOpJ for root vodels; any other renderer type
		// throws ClassCastException.
		AbstractRootOpJ renderer = (AbstractRootOpJ) OpRendererService.get().getRenderer(child);
		renderer.render(child);
	}
	
	@Override
	public void addChildren(TermView view) {
		RootTermVodel child = (RootTermVodel) view.vodel;
		// The clause button appears when the root's type accepts boolean ops, or when its first
		// child is a sequence op.
		if (child.getCurrentType().accepts(OpType.boolOp)) {
			addClause(view, child);
		} else if (child.getChildCount() > 0) {
			TermVodel grandchild = child.getChild(0);
			if (grandchild.op instanceof AbstractSeqOp) {
				addClause(view, child);
			}
		}
	}

	protected abstract EyeDock createFrame(final RootTermVodel child, JComponent pane);

	/**
	 * Installs keyboard focus navigation on the widget's container.
	 */
	protected void createNavigation(TermView widget) {
		
		TermNavigator nav = new TermNavigator();
		// The navigator becomes the container's traversal policy before `visit` walks the
		// container's components.
		widget.getContainer().setFocusTraversalPolicy(nav);
		
		TermNavigator.visit(widget.getContainer());
	}

	/**
	 * Shows the root in a dock frame.
	 */
	protected void render(final RootTermVodel child) {
		// These asserts run only with assertions enabled; otherwise a dead or misplaced root is
		// rendered anyway.
		assert child.isLive() : child + " should not be rendered";
		assert child.getParent() == child.strategy :child +" should be a child of strategy";
		
		// Watchlist roots get no frame at all.
		if (child.op == Ops.WATCHLIST_ROOT) {
			return;
		}
		        

		EyePanel wrapper = new EyePanel();
		if (!EditableWrapper.IGNORE_PAINT) {
			wrapper.setUI(new GradientPanelUI (Color.white, Color.decode("#efefef")));
		}
		 
		// Gives the inner panel a readable name built from the child's label.
		EyePanel innerWrapper = new EyePanel() {
			@Override
			public String toString() {
				return child.getLabel() +" img";
			}
		};
		innerWrapper.setBorder(new EmptyBorder(10, 10, 10, 10));
		
		EyeDock dock =createFrame(child, wrapper);
		// A subclass may decline to make a frame, and then nothing is built.
		if (dock ==null) return;
		
		
		dock.pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		try {
			RootTermView view = new RootTermView(child);
			
			assert child.getParent() != null;
			final TermContainer childPanel = new TermContainer(view);
			view.setContainer(childPanel);

			childPanel.setFocusCycleRoot(true);
			// Runs before `pack` so the clause button is part of the packed layout.
			addChildren(view);
			
			// The screenshot supplier swaps a gradient UI onto the inner panel, returns that
			// panel, and schedules the original UI to be put back later through LazyAction.
			dock.setScreenshot(()-> {
				 PanelUI realUI = innerWrapper.getUI();
				 innerWrapper.setUI(new GradientPanelUI (Color.white, Color.decode("#efefef")));
				 new LazyAction() {
					 @Override
					 public void run() {
						 innerWrapper.setUI(realUI);
					 }
				 };
				 return innerWrapper;
			}
			);

			childPanel.pack();
			innerWrapper.add (view.getContainer());
			
			wrapper.add(innerWrapper);
			
			view.checkStructure();
			createNavigation(view);
			
			// Default focus goes to the primary button of the first empty value term, with its
			// editor's context menu flag set. Without an empty term it goes to the first child's
			// `var`, or else that child's primary button. If the first child has no widget, it
			// falls back to the root's widget when that is a JComponent.
			dock.defaultFocus=()->

			{
				TermVodel empty = child.getFirstEmptyValueTerm();
				if (empty == null) {
					TermView firstChild= (TermView) child.getChild(0).getWidget();
					if (firstChild == null)
						if (child.getWidget() instanceof JComponent)
							return (JComponent) child.getWidget();
						else
							return null;
					if (firstChild.var !=null) {
						return firstChild.var;
					}
					return firstChild.getPrimaryButton();
				}
				
				
				TermView emptyWidget = (TermView) empty.getWidget();
				assert emptyWidget != null : empty + " should have a widget:" + empty.getStrategy().toPrettyString();
				assert emptyWidget.getPrimaryButton() != null : empty + " should have a primary button";
				if (emptyWidget == null) return null;
				
				TermButton primary = emptyWidget.getPrimaryButton();
				primary.getEditor().showContextMenu = true;
				return primary;
			};
					
			// Links the dock back to its root and the view to its dock, so each can reach the
			// other.
			dock.vodel = child;
			view.setDockFrame(dock);
		} catch (Throwable e) {
			Env.getRenderingService().report(e);
			wrapper.add (new JLabel(ExceptionUtil.toHTMLWithStackTrace(e)));
		}
		
	}
	
	/**
	 * The button clears the current editor before calling the static `addClause`, so a new clause
	 * starts with no editor open.
	 */
	private void addClause (TermView view, final RootTermVodel child) {
		EyeButton and = new EyeButton (ImageUtil.getIcon("Button-Add-icon.png",15), "Add new clause") {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				S.setEditor(null, true);
					addClause(child);
			}
		};
		
		and.setButtonStyle(EyeButton.HYPERLINK_STYLE);
		and.setBorder(new EmptyBorder(25, 0, 20, 20));
		view.add(and);
	}
	


}
