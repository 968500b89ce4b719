package eye.swing.strack;

import eye.page.stock.TradingRulesVodel;
import eye.swing.AbstractView;
import eye.vodel.event.ValueChangeEvent;

import javax.swing.JLabel;

import org.jdesktop.swingx.VerticalLayout;

/**
 * The trading rules of a screener: the trading model used, and what it does.
 */
public class TradingRulesView extends AbstractView<TradingRulesVodel> {
	private JLabel rules;

	@Override
	public void display() {
		setLayout(new VerticalLayout());
		add(ensureWidget(vodel.tradingModel));
		rules = new JLabel();
		add(rules);
		showRules();
		vodel.tradingModel.addValueChangeHandler(e -> showRules());
	}

	private void showRules() {
		StringBuilder accum = new StringBuilder("<HTML>");
		vodel.toHtml(accum);
		rules.setText(accum.toString());
	}
}
