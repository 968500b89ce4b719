package eye.swing.term;

import eye.swing.widget.EyePanel;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;

/**
 * Stands for the strategy of an editor page; its formulas show in docks of their own.
 */
public class StrategyView extends EyePanel {
	public final StrategyVodel vodel;

	public StrategyView(StrategyVodel vodel) {
		this.vodel = vodel;
	}

	/** renders every root formula of the strategy again */
	public void refresh() {
		for (RootTermVodel root : vodel.getRootTerms()) {
			if (root.isLive()) {
				AbstractRootOpJ.renderRoot(root);
			}
		}
	}
}
