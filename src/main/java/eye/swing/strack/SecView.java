/*
 * Shows a SecVodel as a company name in h3 font above its symbol. showTicker fills both labels,
 * once from display and again on every value change event.
 */
package eye.swing.strack;

import eye.page.stock.SecVodel;
import eye.service.stock.TickerService;
import eye.swing.AbstractView;
import eye.swing.Styles;
import eye.vodel.event.ValueChangeEvent;

import javax.swing.JLabel;

import org.jdesktop.swingx.VerticalLayout;

/**
 * Shows a security: its company name and symbol.
 */
public class SecView extends AbstractView<SecVodel> implements ValueChangeEvent.ValueChangeHandler {
	public JLabel company;
	public JLabel symbol;

	@Override
	public void display() {
		setLayout(new VerticalLayout());
		company = new JLabel();
		company.setFont(Styles.Fonts.h3);
		symbol = new JLabel();
		add(company);
		add(symbol);
		showTicker();
	}

	@Override
	public void onVodelChange(ValueChangeEvent e) {
		showTicker();
	}

	protected void showTicker() {
		TickerService.Ticker ticker = vodel.getTicker();
		// Without a ticker, the raw value stands in for the company name, or "No security" when it
		// is null, and the symbol is cleared.
		if (ticker == null) {
			company.setText(vodel.getValue() == null ? "No security" : vodel.getValue());
			symbol.setText("");
		} else {
			company.setText(ticker.getCompany());
			symbol.setText(ticker.getSymbol());
		}
	}
}
