package eye.vodel.term;

import eye.prop.OpType;

/**
 * Whether a security is one of the listed tickers.
 */
public class TickerOp extends ClassifyOp {

	public TickerOp() {
		super("ticker-is", OpType.boolOp, OpType.stringOp, "ticker,symbol", "Ticker is one of");
		// The signature shows the listed tickers written separated by commas.
		setSignature("ticker is one of x,y,z");
		setVerticalThreshold(3);
		setDescription("True for the securities whose ticker is one of the listed ones");
	}
}
