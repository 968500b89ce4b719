package eye.page.stock;

import eye.transfer.EyeType;

/**
 * Buy and sell rules that can be applied to any ticker.
 */
public class TradingModelPage extends StrackPage {

	public TradingModelPage() {
		super("TradingModelPage", null);
		dataPath = "TradingModel";
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.tradingModel;
	}

	@Override
	public String getTradingModelLabel() {
		return getLabel();
	}

	@Override
	protected StrackSummaryVodel createSummary() {
		header.setLabel("Trading Model");
		return new StrackSummaryVodel("summary", getTicker());
	}
}
