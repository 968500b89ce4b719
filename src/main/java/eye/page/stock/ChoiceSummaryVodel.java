package eye.page.stock;

import eye.vodel.Vodel;
import eye.vodel.term.IsChoice;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.RootTermVodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the terms of a strategy whose value is a choice (the best and worst
 * choices are picked by the server).
 */
public class ChoiceSummaryVodel extends Vodel {

	private StrategyVodel strategy;

	public ChoiceSummaryVodel() {
		setLabel("Choices");
	}

	/** the terms of the watched strategy that are choices */
	public List<TermVodel> getChoiceTerms() {
		// Recomputed on each call; empty until a strategy is watched.
		List<TermVodel> accum = new ArrayList<>();
		if (strategy == null) {
			return accum;
		}
		for (RootTermVodel root : strategy.getRootTerms()) {
			collect(root, accum);
		}
		return accum;
	}

	/**
	 * Depth first, a term before its children, so the list follows the strategy's order.
	 */
	private void collect(TermVodel term, List<TermVodel> accum) {
		if (term.op instanceof IsChoice) {
			accum.add(term);
		}
		if (term.hasChildren()) {
			for (TermVodel child : term.iter()) {
				collect(child, accum);
			}
		}
	}

	public void watch(StrategyVodel strategy) {
		this.strategy = strategy;
	}
}
