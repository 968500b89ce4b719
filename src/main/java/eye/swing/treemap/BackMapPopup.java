package eye.swing.treemap;

import eye.swing.pick.TickerMapPopup;
import eye.swing.widget.MigPanel;

/**
 * The popup for a position held in a backtest: how the trade did against the benchmark, and a button to chart
 * the stock.
 */
public class BackMapPopup extends TickerMapPopup<BackMapView> {

	public BackMapPopup(BackMapView view) {
		super(view);
	}

	/** charts the stock over the trade */
	@Override
	public boolean run() {
		setVisible(false);
		view.gotoPick();
		return true;
	}

	@Override
	protected void addButtons(MigPanel buttons) {
		createViewGraphButton(buttons);
	}
}
