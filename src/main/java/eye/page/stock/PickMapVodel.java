package eye.page.stock;

import eye.vodel.common.DateRangeVodel;
import eye.vodel.common.TickerMapVodel;

/**
 * The tree map of a screener's results; the returns are measured over range.
 */
public class PickMapVodel extends TickerMapVodel {

	public final DateRangeVodel range;

	public PickMapVodel(String name) {
		super(name, "badScore", "goodScore");
		// the matches are the server's answer to the strategy, not part of the record (sent back, the client's
		// merged ticker table would be merged again when loaded)
		saved = false;
		range = add(new DateRangeVodel(name + "-range"));
		range.setLabel("Returns");
	}
}
