package eye.page.stock;

import eye.vodel.term.PageSummaryVodel;

/**
 * Summary of a trading model or stock pick: the security it is charted on and
 * the choices of its formulas.
 */
public class StrackSummaryVodel extends PageSummaryVodel {

	public final SecVodel sec;

	public final ChoiceSummaryVodel choices;

	public StrackSummaryVodel(String name, String ticker) {
		super(name);
		sec = add(new SecVodel("sec", false));
		sec.setType("StockPickSec");
		sec.setLabel("Security");
		if (ticker != null) {
			sec.setValue(ticker, false);
		}
		choices = add(new ChoiceSummaryVodel());
	}
}
