package eye.swing.stock;

import eye.page.stock.DataEditorPage;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.ServerWorker;
import eye.util.swing.ImageUtil;
import eye.vodel.term.RootTermVodel;

import java.awt.event.ActionEvent;

/**
 * The view of an editor page that gets results from the server (screeners, trading models).
 */
public abstract class DataEditorView<P extends DataEditorPage> extends EditorView<P> {

	protected EyeButton createSaveButton() {
		EyeButton button = new EyeButton() {
			@Override
			public void actionPerformed(ActionEvent e) {
				savePage();
			}
		};
		button.setIcon(ImageUtil.getScaledIcon("lib/images/save.png", 20, 20));
		button.setToolTipText("Save");
		return button;
	}

	/** shows the dock of newly arrived results, unless the user is looking at other results */
	public void maybeShowResults(EyeDock dock) {
		if (dock == null || S.docker == null) {
			return;
		}
		EyeDock active = S.docker.getActiveFrame();
		if (active == null || active.type == null || !active.type.isResult()) {
			S.docker.showFrame(dock);
		}
	}

	/**
	 * asks the server for the page's results again (maybeUpdate asks only when they are out of date; a reload or
	 * the update timer after a signal asks anyway); forced, a formula problem is reported
	 */
	@Override
	public void updatePage(boolean force) {
		updateFromServer(force);
	}

	/** once shown, the page gets its first results from the server (a formula still missing parts waits for them) */
	@Override
	protected void doAfterRender() {
		super.doAfterRender();
		if (vodel.validate() != null) {
			return;
		}
		for (RootTermVodel root : vodel.strategy.getRootTerms()) {
			if (root.getFirstEmptyValueTerm() != null) {
				return;
			}
		}
		doWaitingForServer(new ServerWorker() {
			@Override
			protected void doInBackground() {
				vodel.doFirstUpdate(realWorker);
			}
		});
	}

}
