package eye.page.stock;

import eye.vodel.page.Env;
import eye.vodel.term.PageSummaryVodel;
import eye.vodel.term.StrategyVodel;

/**
 * A page with a formula editor: its formulas live in the strategy.
 */
public abstract class EditorPage<GSummary extends PageSummaryVodel> extends HasAccountPage<GSummary> {

	public StrategyVodel strategy;

	/** the tools tree shown next to the editor */
	public ToolTreeVodel ensureControlTree() {
		return Env.ensureGlobal(ToolTreeVodel.class);
	}

	@Override
	protected void conf(Env env, Mode mode) {
		super.conf(env, mode);
		// subclasses needing a more specific data service ensure it after this
		env.ensureService(EditorDataService.class);
	}

	/** adds the page parts that sit around the strategy */
	protected abstract void createScaffold();

	/** creates the strategy and its root terms */
	protected abstract void createStrategy();

	@Override
	protected void createVodel() {
		super.createVodel();
		createStrategy();
		createScaffold();
	}
}
