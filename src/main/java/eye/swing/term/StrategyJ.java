package eye.swing.term;

import eye.swing.SwingRenderer;
import eye.vodel.term.StrategyVodel;

/**
 * Renders the strategy of an editor page: each of its root formulas in its dock.
 */
public class StrategyJ extends SwingRenderer<StrategyVodel, StrategyView> {

	@Override
	protected void createWidget() {
		component = new StrategyView(vodel);
		component.refresh();
	}
}
