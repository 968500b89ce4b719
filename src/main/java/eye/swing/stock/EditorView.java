package eye.swing.stock;

import eye.page.stock.EditorPage;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.prop.Prop;
import eye.service.ServiceEnv;
import eye.swing.S;
import eye.swing.common.AbstractNameDialog;
import eye.swing.common.screen.controltree.ConciergeView;
import eye.swing.term.AbstractRootOpJ;
import eye.swing.term.widget.CreateFormulaDialog;
import eye.swing.term.widget.TermView;
import eye.util.StringUtil;
import eye.vodel.Vodel;
import eye.vodel.term.ImportProp;
import eye.vodel.term.Operator;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;

/**
 * The view of a page with a formula editor: inserting saved formulas, undo, naming the page before saving.
 */
public abstract class EditorView<P extends EditorPage> extends HasAccountView<P> {

	/**
	 * Inserts a saved formula where the user is editing (the given term view). Without a place to insert it, the
	 * user is told how to pick one.
	 */
	public void insertFormula(LoadTreeVodel.LoadNode node, TermView view, boolean intoFilter) {
		if (node == null || node.isFolder()) {
			return;
		}
		if (view == null) {
			ServiceEnv.report("<HTML>First click on the spot in your " + (intoFilter ? "filter" : "formula")
					+ " where <b>" + node.getLabel() + "</b> should go, then choose it again");
			return;
		}
		Prop prop = ImportProp.importRef(NavService.get().ensureRef(node));
		if (prop instanceof Operator) {
			view.callInsertOp((Operator) prop);
		} else {
			view.callInsertProp(prop);
		}
	}

	/** saves under a new name, as a new record of the user's own */
	public EditorView<P> savePageAs() {
		if (!S.setEditor(null)) {
			return this;
		}
		AbstractNameDialog dialog = new AbstractNameDialog("Save " + vodel.getRecordType().label() + " as",
				"Save a copy of " + vodel.getSimpleLabel() + " under a new name") {
			@Override
			protected boolean run() {
				String label = name.getText();
				if (StringUtil.isEmpty(label)) {
					report("Please give a name");
					return false;
				}
				vodel.setRecordId(null);
				vodel.browsing = false;
				vodel.summary.labelBox.setValue(label.trim(), true);
				vodel.setLabel(label.trim());
				NavService.get().needsUpdate = true;
				EditorView.super.savePage();
				return true;
			}
		};
		dialog.display();
		return this;
	}

	/** a new page is named before it is saved */
	@Override
	public void savePage() {
		showNameDialog(() -> super.savePage());
	}

	/**
	 * Runs after once the page has a name: a page never saved is named by the user first (cancel: after does not
	 * run).
	 */
	public void showNameDialog(final Runnable after) {
		if (!vodel.isNewRecord() || vodel.browsing) {
			after.run();
			return;
		}
		String current = vodel.summary == null ? null : vodel.summary.labelBox.getValue();
		AbstractNameDialog dialog = new AbstractNameDialog("Name your " + vodel.getRecordType().label(),
				"Give this " + vodel.getRecordType().label() + " a name") {
			@Override
			protected boolean run() {
				String label = name.getText();
				if (StringUtil.isEmpty(label)) {
					report("Please give a name");
					return false;
				}
				vodel.summary.labelBox.setValue(label.trim(), true);
				vodel.setLabel(label.trim());
				NavService.get().needsUpdate = true;
				after.run();
				return true;
			}
		};
		dialog.display();
		if (current != null && dialog.name != null && dialog.name.getText().isEmpty()) {
			dialog.name.setText(current);
		}
	}

	/** the header, and the tools dock of the editor */
	@Override
	protected void createHeader() {
		super.createHeader();
		if (concierge == null) {
			concierge = new ConciergeView();
		}
	}

	/**
	 * Saves the part of the formula last edited as a reusable formula (CreateFormulaDialog): a variable root as it
	 * is; a part inside a formula is first torn off into a variable root of its own.
	 */
	public void saveAsFormula() {
		Vodel last = S.getLastVodel();
		if (!S.setEditor(null) || !(last instanceof TermVodel) || !last.isLive()
				|| ((TermVodel) last).isRootTerm()) {
			ServiceEnv.report("<HTML>First click on the part of your formula to save as a formula");
			return;
		}
		TermVodel term = (TermVodel) last;
		if (term.isNailedDown() && !((TermVodel) term.getParent()).isVarRoot()) {
			// e.g. the screener's filter itself: only a part of it can become a variable, and so a formula
			ServiceEnv.report("<HTML>Click on a part inside <b>" + TermVodel.getLabel(term.getName())
					+ "</b> to save it as a formula");
			return;
		}
		if (!((TermVodel) term.getParent()).isVarRoot()) {
			((TermView) term.getWidget()).callTearOff();
		}
		new CreateFormulaDialog((RootTermVodel) term.getParent()).display();
	}

	/** puts back the formula as it was before the last edit */
	public void undo() {
		S.setEditor(null, true);
		RootTermVodel root = vodel.strategy.undoBuffer.undo();
		if (root == null) {
			ServiceEnv.report("Nothing to undo");
			return;
		}
		root.clearWidget();
		AbstractRootOpJ.renderRoot(root);
	}

}
