package eye.vodel.common;

import eye.service.stock.TickerService;
import eye.util.StringUtil;

/**
 * An input for a stock, given by its symbol, company name or ticker id.
 */
public class TickerBoxVodel extends TextBoxVodel {

	public TickerBoxVodel() {
	}

	public TickerBoxVodel(String name) {
		super(name);
	}

	/**
	 * @return the ticker the text stands for, null if there is none
	 */
	public TickerService.Ticker getTicker() {
		String text = getValue();
		if (StringUtil.isEmpty(text)) {
			return null;
		}
		return TickerService.get().guessTicker(text.trim());
	}
}
