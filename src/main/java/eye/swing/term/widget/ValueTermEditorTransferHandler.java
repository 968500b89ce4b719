package eye.swing.term.widget;

import javax.swing.TransferHandler;

/**
 * Drops onto a value being edited: the term dropped on is the one the editor edits at the time.
 */
public class ValueTermEditorTransferHandler extends TermTransferHandler {

	public ValueTermEditorTransferHandler(ValueTermEditor editor) {
		super(editor, null);
	}

	@Override
	public boolean canImport(TransferHandler.TransferSupport support) {
		vodel = ((ValueTermEditor) target).vodel;
		return vodel != null && super.canImport(support);
	}

	@Override
	public boolean importData(TransferHandler.TransferSupport support) {
		vodel = ((ValueTermEditor) target).vodel;
		if (vodel == null) {
			return false;
		}
		return super.importData(support);
	}
}
