package eye.page.stock;

import eye.transfer.EyeType;
import eye.vodel.Vodel;

/**
 * The trading rules of a filter page: the trading model used to buy and sell
 * the stocks the filter finds.
 */
public class TradingRulesVodel extends Vodel {

	public RefVodel tradingModel;

	public TradingRulesVodel() {
		setLabel("Trading Rules");
		tradingModel = add(new RefVodel("tradingModel", EyeType.tradingModel));
		tradingModel.setLabel("Trading Model");
		tradingModel.setDefaultContent("Buy and hold");
		tradingModel.setInstructions("<HTML>The trading model that decides when to buy and sell the stocks found.");
	}

	/** appends the rules as html, for reports */
	public void toHtml(StringBuilder accum) {
		accum.append("<h3>Trading Rules</h3>");
		EyeRef ref = tradingModel.getValue();
		if (ref == null || ref.isEmpty()) {
			accum.append("<p>Buy and hold</p>");
		} else {
			accum.append("<p><b>").append(ref.recordLabel).append("</b></p>");
			if (ref.recordDescription != null) {
				accum.append(ref.getPrettyDescription());
			}
		}
	}
}
