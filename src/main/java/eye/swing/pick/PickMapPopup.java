package eye.swing.pick;

import eye.swing.widget.MigPanel;

/**
 * The popup for a stock found by a screener: summary and tear sheet, a button to chart the stock, and one to buy
 * it through the brokerage.
 */
public class PickMapPopup extends TickerMapPopup<PickMapView> {

	public PickMapPopup(PickMapView view) {
		super(view);
	}

	/** charts the stock */
	@Override
	public boolean run() {
		setVisible(false);
		view.gotoPick();
		return true;
	}

	@Override
	protected void addButtons(MigPanel buttons) {
		createViewGraphButton(buttons);
		if (offerBrokerageEnter()) {
			enterBrokerage(buttons, false);
		}
	}
}
