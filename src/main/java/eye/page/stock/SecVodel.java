package eye.page.stock;

import eye.service.stock.TickerService;
import eye.vodel.FieldVodel;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

/**
 * The security (ticker) a page or popup is about. Its value is the ticker id
 * or symbol; tickerName shows the symbol.
 */
public class SecVodel extends FieldVodel<String> {

	public final TextBoxVodel tickerName;

	/**
	 * @param displayOnly true when the security is only shown and not saved
	 *            with the record
	 */
	public SecVodel(String name, boolean displayOnly) {
		setName(name);
		saved = !displayOnly;
		tickerName = add(new TextBoxVodel(name + "-tickerName"));
		tickerName.saved = false;
		tickerName.setReadOnly(true);
	}

	/** the ticker of the current value, null if none */
	public TickerService.Ticker getTicker() {
		String value = getValue();
		if (value == null || value.isEmpty()) {
			return null;
		}
		if (value.startsWith("s-")) {
			return TickerService.get().getTickerById(value);
		}
		return TickerService.get().getTickerBySymbol(value);
	}

	@Override
	public void populate(String toParse) {
		setValue(toParse == null ? null : toParse.trim(), true);
	}

	@Override
	public void setValue(String value, boolean userInput) {
		super.setValue(value, userInput);
		TickerService.Ticker ticker = value == null ? null : getTicker();
		tickerName.setValue(ticker == null ? value : ticker.getSymbol(), false);
		PageVodel page = Env.get() == null ? null : Env.getPage();
		if (page instanceof HasAccountPage) {
			SecNoteVodel note = ((HasAccountPage) page).secNote;
			if (note != null && note.sec == this) {
				note.load();
			}
		}
	}
}
