package eye.page.museum.vis;

import static eye.page.museum.vis.Ui.*;
import static org.junit.jupiter.api.Assertions.assertNull;

import eye.client.service.stock.ClientPositionService;
import eye.page.stock.HoldingPage;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.service.stock.EyePosition;
import eye.service.stock.TickerService;
import eye.service.stock.report.FinanceUtil;
import eye.swing.S;
import eye.swing.treemap.TickerMapView;
import eye.transfer.EyeTable;
import eye.util.NumberUtil;
import eye.vodel.common.TickerMapVodel;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The account "test" trades with Interactive Brokers, whose gateway (the in-process paper one) the user starts. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BrokerageJobTest extends StandInJobs {
	@BeforeAll
	static void start() throws Exception {
		System.setProperty("ibpaper.port", "none"); // the gateway is not running yet
		System.setProperty("ibpaper.fillMillis", "8000"); // time to see an order working
		// The properties are set before the server starts and the user logs in.
		server = Ui.start(dir, "test");
		logInToHome("test", "test");
	}

	@AfterAll
	static void restoreSettings() {
		System.clearProperty("ibpaper.port");
		System.clearProperty("ibpaper.fillMillis");
		// Puts back the default market state, so later test classes are not affected.
		FinanceUtil.MARKET_OVERRIDE = null;
	}

	@Test
	@Order(1)
	void connectingToIbShowsHowToStartTheGatewayThenConnects() {
		clickMenu("Brokerage", "Connect to IB");
		JDialog help = await("the Connect to IB dialog", () -> dialog("Connect to IB"));
		System.clearProperty("ibpaper.port"); // started: it answers on the TWS paper port
		// Clicked without waiting, as the help dialog is modal.
		later(() -> button(help, "3. Connect to IB").doClick());
		await("the title", () -> S.frame.getTitle().contains("Connected to IB"));
	}

	@Test
	@Order(2)
	void twoBuysAndASaleThroughTilePopupsFillIntoThePositionsAndTheAccountSummary() {
		// Forces the market state for every order placed below; it is reset after all the tests.
		FinanceUtil.MARKET_OVERRIDE = true;
		PickFilterPage screen = ScreenerJobsTest.newScreen();
		String sold = fromPopup(screen.tickers, 0, "Buy ", " with IB");
		answerDialog("Buy ", "10000", "OK");
		answerDialog("Place order", null, "Yes");
		// a second buy while the order works: told, and no second order
		fromPopup(screen.tickers, 0, "Buy ", " with IB");
		answerDialog("Buy ", "10000", "OK");
		await("the open order told", () -> messages().contains("is still open with IB: no second order"));
		// The second buy must not reach the Place order step.
		assertNull(onEdt(() -> dialog("Place order")));
		clickMenu("Brokerage", "Check Open Orders");
		String symbol = TickerService.get().getTickerById(sold).getSymbol();
		// The open orders are checked while the first buy still works, before it fills.
		await("the working order among the open orders", () -> messages().contains("IB reported:<p>buy ")
				&& messages().contains(symbol));
		String kept = fromPopup(screen.tickers, 1, "Buy ", " with IB");
		answerDialog("Buy ", "10000", "OK");
		answerDialog("Place order", null, "Yes");
		// Waits until both are held; the position returned is the kept one's.
		EyePosition position = await("both filled", () -> position(sold) != null ? position(kept) : null);
		await("both positions saved", () -> read(data(dir, "positions/test.yaml")).contains(kept));

		HoldingPage home = goTo(HoldingPage.class, () -> NavService.get().goHome());
		int row = await("the holding of " + sold, () -> {
			EyeTable holdings = home.tickers.getTable();
			for (int r = 0; holdings != null && r < holdings.getRowCount(); r++)
				if (sold.equals(holdings.getValueAt(r, "TickerId")))
					return r;
			return null;
		});
		fromPopup(home.tickers, row, "Sell ", "");
		answerDialog("Sell ", null, "OK");
		// The sold ticker no longer has a position once the sale fills.
		await("the sale filled", () -> position(sold) == null);

		clickMenu("Brokerage", "Account Details");
		// Only the kept position remains. For example, 50 shares at an average cost of 200 cost
		// 10,000, so the summary shows 990,000 next to 10,000 and 1,000,000.
		double cost = position.getShares() * position.avgCost;
		await("the summary", () -> messages().contains("\n<HTML><h2> IB account")
				&& messages().contains(NumberUtil.formatCash(1_000_000 - cost))
				&& messages().contains(NumberUtil.formatCash(cost)) && messages().contains(NumberUtil.formatCash(1_000_000)));
	}

	/** the holdings reload (as after a fill) while a tile's popup is open: its Buy more still buys that stock */
	@Test
	@Order(3)
	void aBuyMoreFromAPopupOpenedBeforeAHoldingsReloadPlacesItsOrder() {
		HoldingPage home = goTo(HoldingPage.class, () -> NavService.get().goHome());
		EyeTable before = await("the holdings", () -> home.tickers.getRowCount() > 0 ? home.tickers.getTable() : null);
		String ticker = fromPopup(home.tickers, 0, "Buy more", "", () -> {
			// Restarting the timer reloads the holdings while the popup stays open.
			edt(() -> S.updateTimer.restart(1));
			await("the holdings reloaded", () -> home.tickers.getTable() != before && home.tickers.getRowCount() > 0);
		});
		// The shares are read before the order, so the fill shows as an increase.
		double shares = position(ticker).getShares();
		answerDialog("Buy ", "1000", "OK");
		answerDialog("Place order", null, "Yes");
		await("the order filled", () -> position(ticker).getShares() > shares);
	}

	/** clicks the button (its label starting and ending so) of the popup of a tile; the tile's ticker id */
	private static String fromPopup(TickerMapVodel tickers, int row, String start, String end) {
		return fromPopup(tickers, row, start, end, () -> {
		});
	}

	/** as above, doing meanwhile what happens while the popup is open */
	private static String fromPopup(TickerMapVodel tickers, int row, String start, String end, Runnable meanwhile) {
		TickerMapView map = (TickerMapView) onEdt(tickers::getWidget);
		String ticker = onEdt(() -> {
			// The row is selected before the popup shows, so its items act on that tile's ticker.
			tickers.setValue(tickers.getRow(row), true);
			map.popup.show(map, 10, 10);
			return tickers.getSelectedTickerId();
		});
		meanwhile.run();
		// Only a showing, enabled button with that label is clicked.
		AbstractButton button = await(start + ticker, () -> find(map.popup, AbstractButton.class, b -> b.isShowing()
				&& b.isEnabled() && b.getText() != null && b.getText().startsWith(start) && b.getText().endsWith(end)));
		later(button::doClick);
		return ticker;
	}

	private static EyePosition position(String ticker) {
		return ClientPositionService.get().getPosition(ticker);
	}

	private static String messages() {
		// The alert panel's messages are read back through the clipboard.
		S.docker.alertPanel.copyToClipboard();
		return PublishJobsTest.clipboard();
	}

	/** the staff's Debug menu: Current code being tested (F2) searches the page's formula */
	@Test
	@Order(4)
	void theCurrentCodeDialogOpensAndSearches() {
		clickMenu("localhost-test Debug", "Current code being tested");
		// Searches for "Close", which the page's formula does not contain.
		answerDialog("Search", "Close", "Search");
		await("the search's answer", () -> find(dialog("Search"), JLabel.class,
				l -> "Can't find Close".equals(l.getText())));
		edt(() -> button(dialog("Search"), "Close").doClick());
	}
}
