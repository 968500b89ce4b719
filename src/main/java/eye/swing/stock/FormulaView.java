package eye.swing.stock;

import eye.page.stock.FormulaPage;
import eye.swing.S;
import eye.swing.menu.EqMenuBar;

/**
 * The formula (macro) editor: the formula in the editor dock, its name and description in the overview.
 */
public class FormulaView extends DataEditorView<FormulaPage> {

	/** File (save, Show Formula Uses...) and Edit */
	@Override
	protected void addMenuBarItems(EqMenuBar menuBar) {
		menuBar.add(new EyeFileMenu(this, vodel.getRecordType()));
		menuBar.add(new EditorMenu(this));
	}

	@Override
	protected void doRenderBeforeData() {
		overviewDock = S.docker.north("Overview", "lib/images/macro.png");
	}

	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		renderChild(vodel.strategy);
	}

}
