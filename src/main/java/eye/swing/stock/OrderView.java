/*
 * Lays out an order form with ticker, shares, price and date fields, and defaults an empty date to
 * now. Whenever the ticker changes, it looks up a real-time price in the background and fills the
 * price field only if that field is still empty. It also swaps the ticker's instructions between a
 * delisted warning and the normal prompt.
 */
package eye.swing.stock;

import eye.page.stock.OrderVodel;
import eye.service.stock.TickerService;
import eye.swing.AbstractView;
import eye.swing.EyeWorker;
import eye.swing.FieldView;
import eye.swing.Styles;
import eye.swing.common.CashBoxView;
import eye.swing.common.DateBoxView;
import eye.swing.widget.MigPanel;
import eye.util.swing.EyeLabel;
import eye.util.swing.EyeTitledBorder;

import java.util.Date;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class OrderView extends AbstractView<OrderVodel> {
	public FieldView ticker;
	public DateBoxView date;

	public OrderView() {
	}

	@Override
	public void display() {
		setLayout(new MigLayout(new LC().width("600").height("200")));
		ticker = (FieldView) renderChild(vodel.ticker);
		add(ticker, new CC().width("50%"));
		FieldView shares = (FieldView) renderChild(vodel.shares);
		add(shares, new CC().width("50%"));

		MigPanel bought = new MigPanel();
		bought.setBorder(new EyeTitledBorder("Bought"));
		// The date defaults to the current time only when it is empty, so a saved order keeps its
		// own date.
		if (vodel.date.getValue() == null)
			vodel.date.setValue(new Date(),false);
		
		CashBoxView price = (CashBoxView) renderChild(vodel.price);
		date = (DateBoxView) renderChild(vodel.date);

		CC entry = new CC().width("50%");
		// newline() puts price and date on a second row under ticker and shares.
		add(price, new CC().width("50%").newline());
		add(date, entry);
		// Links the fields in the order ticker, shares, price, date.
		ticker.next(shares).next(price).next(date);
		add(new EyeLabel("*Use negative shares to indicate a sale/short sale",
				Styles.Fonts.instructions), new CC().dockSouth().alignX(
				"center"));
		
		vodel.ticker.addValueChangeHandler(e->{
			updatePrice();
			// A delisted ticker gets a red warning. Any other change puts back the default prompt,
			// but only when the current instructions are not that prompt.
			if(vodel.ticker.getTicker() != null && vodel.ticker.getTicker().isDelisted()){
				vodel.ticker.setInstructions("<HTML> <font color=red> WARNING! This company is delisted</font>");
				ticker.updateInstructions();
			}
				else if(vodel.ticker.getInstructions()!="Enter Ticker or Company Name"){
				vodel.ticker.setInstructions("Enter Ticker or Company Name");
				ticker.updateInstructions();
				}
		});
		// Also looks up a price for a ticker that is already set when the form is shown.
		updatePrice();
	}

	/**
	 * Does nothing without a ticker. The quote comes in off the UI thread, and done() uses it only
	 * when it is positive and the price field is still empty. A price of 0 or one the user has
	 * already typed is therefore left alone.
	 */
	public void updatePrice() {
		TickerService.Ticker ticker = vodel.ticker.getTicker();
		if (ticker != null)
			new EyeWorker() {
				double price;

				@Override
				protected void doInBackground() {
					price = TickerService.get().getRealTimePrice(ticker, true);
				}

				@Override
				protected void done() {
					if (price > 0) {
						assert vodel != null;
						assert vodel.price != null;
						if (vodel.price.getValue() == null)
							vodel.price.setValue(price,false);
					}
				}
			}.execute();
	}
}
