/*
 * Opens a dialog from a watchlist page that creates a new stock pick from a chosen trading model
 * and a typed ticker. An unsaved watchlist only gets a notice. The dialog puts the trading model
 * tree in the centre and a ticker field above it. onLoad checks the ticker, builds a fresh
 * StockPickPage with the selected model and ticker, and navigates forward to it.
 */
package eye.swing.pick;

import eye.page.stock.LoadTreeVodel;
import eye.page.stock.StockPickPage;
import eye.page.stock.WatchlistPage;
import eye.service.stock.TickerService;
import eye.swing.ColorService;
import eye.swing.common.screen.controltree.ControlTreeView;
import eye.swing.stock.PageLoadDialog;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeType;
import eye.util.StringUtil;
import eye.vodel.page.Env;

import java.awt.BorderLayout;

import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public final class WatchlistCreateStockPick implements Runnable {

	@Override
	public void run() {
		final WatchlistPage page = (WatchlistPage) Env.getPage();
		if (page.isNewRecord()) {
			Env.getRenderingService().report(
					"You must save your watchlist before you can add stock picks.");
			return;

		}
		new PageLoadDialog(EyeType.tradingModel,
				"Create new stock pick") {

			JTextField ticker;

			@Override
			protected EyeBorderPanel createContent() {
				EyeBorderPanel panel = super.createContent();
				ControlTreeView loadTreeView = (ControlTreeView) loadTree
						.getWidget();
				loadTreeView.searchBox.setHintText("Search");
				loadTreeView.setBorder(new TitledBorder(
						"Select Trading Model"));
				panel.center(loadTreeView);
				cur = new EyePanel(new BorderLayout());
				cur.setBackground(ColorService.controlBody);
				cur.setBorder(new TitledBorder(
						"Select Ticker"));
				panel.north(cur);

				ticker = new JTextField();
				cur.add(ticker, "West");
				ticker.setColumns(40);
				setInitFocusedComponent(ticker);
				return panel;
			}

			// An empty field or an unknown symbol is reported against the ticker field, and false
			// is returned without building a page.
			@Override
			protected boolean onLoad(LoadTreeVodel.LoadNode selected) {
				String value = ticker.getText();
				if (StringUtil.isEmpty(value)) {
					report("You must provide a ticker for your new stock pick",
							ticker);
					return false;
				}
				// Lookup uses the upper-cased text, so "abc" is searched as "ABC".
				value = value.toUpperCase();
				TickerService.Ticker row = TickerService.get().getTickerBySymbol(value);
				if (row == null) {
					report("Sorry, our system does not think  " + value
							+ " is a ticker", ticker);
					return false;
				}
				WatchlistPage page = (WatchlistPage) Env.getPage();
				StockPickPage stock = new StockPickPage();
				// The record is cleared before the selected node writes its trading model and the
				// ticker id is set.
				stock.clearRecord();
				selected.update(stock.tradingModel);
				stock.setTicker(row.getId());
				page.crumbs
				.goForwardTo(stock);
				return true;
			}
		}.display();

	}

}
