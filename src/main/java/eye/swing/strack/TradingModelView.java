package eye.swing.strack;

import eye.page.stock.TradingModelPage;

/**
 * A trading model: buy and sell rules that any screener or watchlist can use.
 */
public class TradingModelView extends StrackView<TradingModelPage> {

	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		initChart();
	}
}
