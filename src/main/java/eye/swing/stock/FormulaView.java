package eye.swing.stock;

import eye.page.stock.FormulaPage;
import eye.swing.EyeDock;
import eye.swing.S;

/**
 * The formula (macro) editor: the formula in the editor dock, its name and description in the overview.
 */
public class FormulaView extends DataEditorView<FormulaPage> {

	public EyeDock overviewDock;

	@Override
	protected void doNullifyFields() {
		super.doNullifyFields();
		overviewDock = null;
	}

	@Override
	protected void doRenderBeforeData() {
		overviewDock = S.docker.north("Overview", "lib/images/macro.png");
	}

	@Override
	protected void doRenderWithData() {
		overviewDock.setContentPane(createOverview());
		renderChild(vodel.strategy);
	}

}
