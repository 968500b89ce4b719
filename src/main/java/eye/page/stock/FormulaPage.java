package eye.page.stock;

import eye.transfer.EyeType;
import eye.vodel.term.OpService;
import eye.vodel.term.Ops;
import eye.vodel.term.PageSummaryVodel;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.ValueTermVodel;

/**
 * Edits a formula (macro): a named variable that other pages can import.
 */
public class FormulaPage extends DataEditorPage<PageSummaryVodel> {

	public FormulaPage() {
		setName("FormulaPage");
		dataPath = "Formula";
		setInitialDocks("Editor Tools");
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.macro;
	}

	@Override
	protected void createScaffold() {
		// a formula has no results of its own, only its strategy
	}

	@Override
	protected void createStrategy() {
		OpService.get();
		strategy = new StrategyVodel();
		add(strategy);
	}

	@Override
	protected PageSummaryVodel createSummary() {
		header.setLabel("Formula");
		return new PageSummaryVodel("summary");
	}

	@Override
	protected void onNewRecord() {
		RootTermVodel var = new RootTermVodel(Ops.VAR_ROOT);
		strategy.add(var);
		var.add(new ValueTermVodel());
		super.onNewRecord();
	}
}
