/*
 * Context-menu actions on a term. Each action's view is set through setView, isActive decides
 * whether it applies, and actionPerformed runs perform. Most subclasses hand the work to a call on
 * the TermView or its vodel; InsertOpAction and ReplaceOpAction go through S.root.concierge
 * instead.
 */
package eye.swing.term.widget;

import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.ViewAction;
import eye.vodel.term.ImportOp;
import eye.vodel.term.ImportProp;
import eye.vodel.term.TermVodel;

import java.awt.event.ActionEvent;

/**
 * An action on a term, offered in the context menu of its buttons.
 */
public abstract class TermAction extends ViewAction {
	/**
	 * Stays null until setView is called, so perform must not run before that.
	 */
	protected TermView view;

	public TermAction(String name) {
		super(name);
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// Any Throwable thrown by perform is passed to SwingRenderingService to report, so it
		// never propagates out of actionPerformed.
		try {
			perform();
		} catch (Throwable t) {
			SwingRenderingService.get().report(t);
		}
	}

	/** true if the action can be done on the term */
	public boolean isActive(TermView view) {
		// By default an action applies to every term; subclasses narrow this.
		return true;
	}

	public void setView(TermView view) {
		this.view = view;
	}

	protected abstract void perform();

	public static class AddArgAction extends TermAction {
		public AddArgAction() {
			super("Add argument");
		}

		@Override
		public boolean isActive(TermView view) {
			return view.vodel.canAddArg();
		}

		@Override
		protected void perform() {
			view.callAddArg();
		}
	}

	public static class AddNameAction extends TermAction {
		public AddNameAction() {
			super("Name as variable");
		}

		@Override
		protected void perform() {
			view.callAddVar(null, false);
		}
	}

	public static class AddNamePlottedAction extends TermAction {
		public AddNamePlottedAction() {
			super("Name and plot");
		}

		@Override
		protected void perform() {
			view.callAddVar(null, true);
		}
	}

	public static class AddParentArgAction extends TermAction {
		public AddParentArgAction() {
			super("Add argument to parent");
		}

		@Override
		public boolean isActive(TermView view) {
			TermVodel parent = (TermVodel) view.vodel.getParent();
			// An action only for a non-root parent that takes more arguments when this term cannot
			// take any itself. A term that can take one gets AddArgAction instead, so the two
			// add-argument entries are never active together.
			return parent != null && !parent.isRootTerm() && parent.canAddArg() && !view.vodel.canAddArg();
		}

		@Override
		protected void perform() {
			// Works on the parent view, not the clicked term, which matches the check in isActive.
			view.getParent().callAddArg();
		}
	}

	public static class CopyAction extends TermAction {
		public CopyAction() {
			super("Copy");
		}

		@Override
		protected void perform() {
			view.vodel.callCopy();
		}
	}

	public static class CutAction extends TermAction {
		public CutAction() {
			super("Cut");
		}

		@Override
		protected void perform() {
			view.callCut(true);
		}
	}

	public static class DeleteAction extends TermAction {
		public DeleteAction() {
			super("Delete");
		}

		@Override
		protected void perform() {
			view.callDelete();
		}
	}

	public static class DisableAction extends TermAction {
		public DisableAction() {
			super("Disable / Enable");
		}

		@Override
		public boolean isActive(TermView view) {
			return view.vodel.canBeDisabled();
		}

		@Override
		protected void perform() {
			// Flips the enabled flag, then renders the term again so that the change shows.
			view.vodel.setEnabled(!view.vodel.isEnabled());
			view.rerender();
		}
	}

	public static class ExploreFormulaAction extends TermAction {
		public ExploreFormulaAction() {
			super("Go to definition");
		}

		@Override
		public boolean isActive(TermView view) {
			Object value = view.vodel.getValue();
			// Active when the value points to another term or an imported property, or when the
			// operator is an import, since those are the cases callExplore can go to.
			return value instanceof TermVodel || value instanceof ImportProp || view.vodel.op instanceof ImportOp;
		}

		@Override
		protected void perform() {
			view.callExplore();
		}
	}

	public static class InlineVarAction extends TermAction {
		public InlineVarAction() {
			super("Replace variable with its formula");
		}

		@Override
		protected void perform() {
			view.callInline();
		}
	}

	public static class InsertOpAction extends TermAction {
		public InsertOpAction(String label) {
			super(label);
		}

		@Override
		protected void perform() {
			S.root.concierge.wrap(view);
		}
	}

	public static class PasteAction extends TermAction {
		public PasteAction() {
			super("Paste");
		}

		@Override
		protected void perform() {
			view.callPaste();
		}
	}

	public static class ReplaceOpAction extends TermAction {
		public ReplaceOpAction() {
			super("Replace Operator");
		}

		@Override
		protected void perform() {
			S.root.concierge.replaceOp(view);
		}
	}
}
