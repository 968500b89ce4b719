package eye.page.stock;

import eye.client.yaml.HasAccountDataService;
import eye.service.stock.TickerService;
import eye.vodel.common.TextAreaVodel;
import eye.vodel.page.Env;

/**
 * The user's note on the security of the page. It is stored per ticker, apart
 * from the page's record.
 */
public class SecNoteVodel extends TextAreaVodel {

	/** the security the note is about */
	public SecVodel sec;

	public SecNoteVodel() {
		super("secNote");
		saved = false;
		setLabel("Notes");
		addValueChangeHandler(e -> {
			TickerService.Ticker ticker = getTicker();
			if (e.userInput && ticker != null) {
				HasAccountDataService.get().saveNote(ticker, getValue());
			}
		});
	}

	public TickerService.Ticker getTicker() {
		return sec == null ? null : sec.getTicker();
	}

	/** fetches the note of the current security in the background */
	public void load() {
		final TickerService.Ticker ticker = getTicker();
		if (ticker == null) {
			return;
		}
		if (ticker.notes != null) {
			setValue(ticker.notes, false);
			return;
		}
		Env.submit(() -> {
			if (!isLive()) {
				return;
			}
			String note = HasAccountDataService.get().getNote(ticker.getId());
			ticker.notes = note;
			Env.getRenderingService().runOnRenderingThread(() -> {
				if (isLive() && ticker == getTicker()) {
					setValue(note, false);
				}
			}, false);
		});
	}
}
