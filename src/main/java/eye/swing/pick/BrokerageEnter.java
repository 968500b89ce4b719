package eye.swing.pick;

import eye.service.ServiceEnv;
import eye.service.integration.BrokerageService;
import eye.service.integration.RequestOrder;
import eye.service.stock.TickerService;
import eye.swing.EyeDialog;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.util.NumberUtil;
import eye.util.UserException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.jdesktop.swingx.VerticalLayout;

import eye.swing.widget.EyePanel;

/**
 * Asks how much to invest in a stock, then places the buy (or short) order with the brokerage.
 */
public class BrokerageEnter extends EyeDialog {
	private final TickerMapPopup popup;
	private final TickerService.Ticker ticker;
	private final boolean isShort;
	private final Double amount;
	private JTextField amountField;

	/**
	 * @param amount the dollars to invest, or null to let the user say
	 */
	public BrokerageEnter(TickerMapPopup popup, TickerService.Ticker ticker, boolean isShort, Double amount) {
		this.popup = popup;
		this.ticker = ticker;
		this.isShort = isShort;
		this.amount = amount;
		setTitle((isShort ? "Short " : "Buy ") + ticker.getSymbol() + " with " + BrokerageService.get().getShortName());
	}

	@Override
	protected JComponent createContent() {
		cur = new EyePanel(new VerticalLayout());
		cur.add(new JLabel("<HTML><h3>" + (isShort ? "Short " : "Buy ") + ticker.getCompany() + "</h3>"));
		amountField = addTextField("Dollars to invest", amount == null ? "" : NumberUtil.formatNumber(amount));
		return cur;
	}

	@Override
	protected boolean run() {
		final double value;
		try {
			value = Double.parseDouble(amountField.getText().replace(",", "").replace("$", "").trim());
		} catch (NumberFormatException e) {
			throw new UserException("Please enter the number of dollars to invest", true);
		}
		if (value <= 0) {
			throw new UserException("Please enter a positive number of dollars", true);
		}
		final BrokerageService brokerage = BrokerageService.get();
		brokerage.checkBuy(ticker, value, order -> new LazyAction() {
			@Override
			public void run() {
				confirm(brokerage, order);
			}
		});
		return true;
	}

	private void confirm(BrokerageService brokerage, RequestOrder order) {
		if (order.isError() || order.duplicate) {
			ServiceEnv.report(order.duplicate ? openOrderMessage(order) : order.getMessage());
			return;
		}
		if (isShort && order.getShares() > 0) {
			order.setShares(-order.getShares());
		}
		String question = (isShort ? "Short " : "Buy ") + Math.abs(order.getShares()) + " shares of "
				+ ticker.getSymbol() + " at about " + NumberUtil.formatCash(order.estimatePerShare) + " each?";
		if (JOptionPane.showConfirmDialog(S.frame, question, "Place order", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		order.limit = order.estimatePerShare; // a limit order at the price asked about
		brokerage.submitEnterOrder(order, result -> {
			ServiceEnv.report(result.getMessage());
			if (!result.isError()) {
				// the popup records the buy where it enacts one (a watchlist's buy signal)
				new LazyAction() {
					@Override
					public void run() {
						popup.buy();
					}
				};
			}
		});
		popup.setVisible(false);
	}

	/** the brokerage still has an order for the ticker open: a second one is not placed */
	static String openOrderMessage(RequestOrder order) {
		return "<HTML>An order for <b>" + order.ticker + "</b> is still open with " + BrokerageService.get().getShortName()
				+ ": no second order was placed.";
	}
}
