package eye.swing.stock;

import eye.page.stock.DataEditorPage;
import eye.swing.EyeDock;
import eye.swing.S;

/**
 * The view of an editor page that gets results from the server (screeners, trading models).
 */
public abstract class DataEditorView<P extends DataEditorPage> extends EditorView<P> {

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

}
