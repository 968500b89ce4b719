/*
 * A dialog that confirms exiting a whole position, showing its share count and value. On OK, run
 * asks the brokerage to check the sell. The check's callback reports an error or an order still
 * open for the ticker; otherwise it submits the sell, reports the result and hides the ticker
 * popup. run returns true whatever the check finds.
 */
package eye.swing.pick;

import eye.service.ServiceEnv;
import eye.service.integration.BrokerageService;
import eye.service.stock.EyePosition;
import eye.swing.EyeDialog;
import eye.swing.LazyAction;
import eye.swing.widget.EyePanel;
import eye.util.NumberUtil;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Confirms selling (or covering) a held position, then places the order with the brokerage.
 */
public class BrokerageExit extends EyeDialog {
	private final TickerMapPopup popup;
	private final EyePosition position;

	public BrokerageExit(TickerMapPopup popup, EyePosition position) {
		this.popup = popup;
		this.position = position;
		setTitle(position.getPositionType().emitExitButton() + position.getTicker().getSymbol());
	}

	@Override
	protected JComponent createContent() {
		cur = new EyePanel();
		// The share count is shown as its absolute value, so a negative count reads without its
		// sign.
		cur.add(new JLabel("<HTML>" + position.getPositionType().emitExitButton() + " all "
				+ Math.abs(position.getShares()) + " shares of <b>" + position.getTicker().getCompany()
				+ "</b>, worth about " + NumberUtil.formatCash(position.getValue()) + "?"));
		return cur;
	}

	@Override
	protected boolean run() {
		final BrokerageService brokerage = BrokerageService.get();
		brokerage.checkSell(position, order -> new LazyAction() {
			@Override
			public void run() {
				if (order.isError() || order.duplicate) {
					ServiceEnv.report(order.duplicate ? BrokerageEnter.openOrderMessage(order) : order.getMessage());
					return;
				}
				brokerage.submitSellOrder(position, order, result -> ServiceEnv.report(result.getMessage()));
				popup.setVisible(false);
			}
		});
		return true;
	}
}
