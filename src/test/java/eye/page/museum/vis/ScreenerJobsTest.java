package eye.page.museum.vis;

import static eye.page.museum.vis.Ui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.page.stock.EditorDataService;
import eye.page.stock.FormulaPage;
import eye.page.stock.HoldingPage;
import eye.page.stock.LoadTreeVodel.LoadNode;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.page.stock.StockPickPage;
import eye.page.stock.TradingModelPage;
import eye.page.stock.WatchlistPage;
import eye.service.stock.Signal;
import eye.service.stock.TickerService;
import eye.swing.AlertPanel;
import eye.swing.S;
import eye.swing.fx.FxWebView;
import eye.swing.pick.PickFilterView;
import eye.swing.stock.DataEditorView;
import eye.swing.term.AbstractRootOpJ;
import eye.swing.term.widget.TermView;
import eye.swing.treemap.TickerMapView;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.ObjectUtil;
import eye.vodel.backtest.BackFilterPage;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.page.Env;
import eye.vodel.term.Ops;
import eye.vodel.term.TermVodel;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The screener's jobs, done as the user of the account "demo" does them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScreenerJobsTest extends DemoJobs {
	/** the ticker bought on the watchlist */
	static String heldTicker;

	/** from the home page: a new screen "Close < 100000", run, with its matching tickers shown */
	static PickFilterPage newScreen() {
		// Every test starts here, so each one gets its own fresh screen.
		HoldingPage home = goTo(HoldingPage.class, () -> NavService.get().goHome());
		// its holdings loaded first: a home page left before they came is restored without them
		await("the home page's holdings", () -> home.tickers.getTable() != null);
		PickFilterPage page = goTo(PickFilterPage.class, () -> button(S.frame, "Create Stock Screener").doClick());
		edt(() -> {
			TermVodel lessThan = ((TermVodel) page.screenRoot.getChild(0)).callSetValue(Ops.LESS_THAN);
			lessThan.getChild(0).callSetValue("Close");
			lessThan.getChild(1).callSetValue(100_000);
			((DataEditorView<?>) S.root).updatePage(true);
		});
		// An array, so the lambda can move the time of the last request.
		long[] asked = { System.currentTimeMillis() };
		await("the matching tickers", () -> {
			// Results, Update Results (F9); again when an update in flight was cancelled
			if (System.currentTimeMillis() - asked[0] > 30_000) {
				// The update is requested again at most every 30 seconds while no tickers come.
				asked[0] = System.currentTimeMillis();
				((DataEditorView<?>) S.root).updatePage(true);
			}
			return page.tickers.getRowCount() > 0;
		});
		return page;
	}

	/** File, Save, and a name for the new record; waits until the Explorer lists it */
	static void save(PickFilterPage page, String label) {
		clickMenu("File", "Save");
		answerDialog("Name your", label, "OK");
		// The record has an id only after the save, and the Explorer lists it by its label.
		await("the saved screen in the Explorer", () -> !page.isNewRecord() && explorerLists(label) && settled());
	}

	static File record(Long id) {
		return data(dir, "records/" + id + ".yaml");
	}

	@Test
	@Order(0)
	void aNewScreenIsNotEvaluatedBeforeItsValuesAreFilled() {
		newScreen();
		// the Messages dock: no "?" message from an update run before the filter was filled
		AlertPanel messages = onEdt(() -> S.docker.alertPanel);
		// A component without text gives "null", which never matches.
		assertNull(onEdt(() -> find(messages, JComponent.class,
				c -> String.valueOf(textOf(c)).contains("cannot evaluate"))));
	}

	@Test
	@Order(1)
	void aScreenAsOfAYearAgoShowsThePicksOfThatDay() {
		PickFilterPage page = newScreen();
		// The first row's ticker and close are taken before the date moves.
		String ticker = page.tickers.getTable().getValueAt(0, "TickerId");
		Object closeToday = page.tickers.getTable().getValueAt(0, "Close");
		Calendar yearAgo = Calendar.getInstance();
		yearAgo.add(Calendar.YEAR, -1);
		// "Bought on" set a year back in the results' header
		edt(() -> ((PickFilterView) S.root).updateAsOf(yearAgo.getTime()));
		// Waits until that ticker's close differs; if the ticker has left the results, it keeps
		// waiting.
		await("the close of " + ticker + " a year ago", () -> {
			EyeTable now = page.tickers.getTable();
			for (int row = 0; now != null && row < now.getRowCount(); row++)
				if (ticker.equals(now.getValueAt(row, "TickerId")))
					return !closeToday.equals(now.getValueAt(row, "Close"));
			return false;
		});
	}

	@Test
	@Order(2)
	void partOfAFormulaIsSavedAsAFormulaListedInTheExplorer() throws Exception {
		PickFilterPage page = newScreen();
		edt(() -> {
			S.docker.showFrame("Editor");
			// the filter as typed (newScreen set it on the formula, not through its view), drawn again as undo does
			page.screenRoot.clearWidget();
			AbstractRootOpJ.renderRoot(page.screenRoot);
		});
		// a click on "Close" in the filter
		TermView close = await("a part of the formula", () -> page.screenRoot.getChild(0).getChild(0)
				.getWidget() instanceof TermView ? (TermView) page.screenRoot.getChild(0).getChild(0).getWidget() : null);
		edt(close::edit);
		clickMenu("Edit", "Save as Formula");
		answerDialog("Create Formula", "Last close", "OK");
		await("the formula in the Explorer", () -> explorerLists("Last close"));
		boolean saved = false;
		// Any record with dataType macro and that label counts.
		for (File f : data(dir, "records").listFiles()) {
			String yaml = Files.readString(f.toPath());
			saved |= yaml.contains("dataType: macro") && yaml.contains("label: Last close");
		}
		assertTrue(saved);
	}

	@Test
	@Order(3)
	void aTradingModelChartedOnATickerIsSavedAndTradesTheStocksOfAScreensBacktest() {
		PickFilterPage screen = newScreen();
		StockPickPage pick = goTo(StockPickPage.class, () -> {
			// a ctrl-click on a tile of the results
			screen.tickers.setValue(screen.tickers.getRow(0), false);
			((TickerMapView) screen.tickers.getWidget()).gotoPick();
		});
		// its trading rules: buy when the close is above the open (sell: when not)
		edt(() -> {
			TermVodel buy = ((TermVodel) pick.buyInto.getChild(0)).callSetValue(Ops.GREATER_THAN);
			buy.getChild(0).callSetValue("Close");
			buy.getChild(1).callSetValue("Open");
			((DataEditorView<?>) S.root).updatePage(true);
		});
		// More than 100 rows means the chart of the pick has loaded.
		await("the chart of the pick", () -> pick.viewGraph.getRowCount() > 100);
		String ticker = pick.getTicker();
		assertEquals(screen.tickers.getSelectedTickerId(), ticker);
		// The prices are kept before leaving the pick, for the checks on positions below.
		EyeTable prices = pick.viewGraph.getSource().getTable();

		clickMenu("File", "Save as Trading Model");
		answerDialog("Save as new Trading Model", "Up days", "OK");
		TradingModelPage model = await("the saved model charted", () -> Env.getPage() instanceof TradingModelPage
				&& settled() && ((TradingModelPage) Env.getPage()).viewGraph.getRowCount() > 100 && explorerLists("Up days")
						? (TradingModelPage) Env.getPage() : null);
		// The saved model keeps "Open" as the right side of its buy rule.
		assertEquals("Open", onEdt(() -> String.valueOf(model.buyInto.getChild(0).getChild(1).getValue())));

		// a new screen, Trading Rules > Change > Up days, backtested: the ticker is bought on up days only
		PickFilterPage backtested = newScreen();
		edt(() -> {
			backtested.getTradingModel().setValue(NavService.get().getLoadNode("Up days", EyeType.tradingModel)
					.createRef(), true);
			backtested.backtest.callBacktest();
		});
		await("the backtest's positions", () -> backtested.backtest.map.getRowCount() > 0);
		EyeTable positions = backtested.backtest.map.getTickerTable();
		// Counts the positions of the charted ticker whose start date is a price day; each one
		// must be an up day.
		int bought = 0;
		for (int row = 0; row < positions.getRowCount(); row++)
			for (int day = 0; day < prices.getRowCount(); day++)
				if (ticker.equals(positions.getValueAt(row, "TickerId"))
						&& positions.getValueAt(row, "Start_Date").equals(prices.getValueAt(day, "date"))) {
					bought++;
					assertTrue(((Number) prices.getValueAt(day, "Close")).doubleValue()
							> ((Number) prices.getValueAt(day, "Open")).doubleValue(), "bought on a down day");
				}
		// More than 20 purchases, so the up-day check covers enough trades.
		assertTrue(bought > 20, "positions of " + ticker + ": " + bought);
	}

	@Test
	@Order(4)
	void aScreenerPublishedAsAWatchlistShowsTheSignalRecordedOnATicker() {
		PickFilterPage screen = newScreen();
		save(screen, "Cheap stocks");
		edt(() -> find(S.frame, AbstractButton.class, b -> String.valueOf(b.getToolTipText())
				.contains("Publish as Watchlist")).doClick());
		await("the watchlist in the Explorer", () -> explorerLists("Follow Cheap stocks"));
		WatchlistPage watchlist = await("the saved watchlist's buy signals", () -> Env.getPage() instanceof WatchlistPage
				&& !Env.getPage().isNewRecord() && settled() && ((WatchlistPage) Env.getPage()).tickers != null
				&& ((WatchlistPage) Env.getPage()).tickers.getRowCount() > 0 ? (WatchlistPage) Env.getPage() : null);
		EyeTable table = watchlist.tickers.getTable();
		// Kept for the Order 6 test, which looks for it on the home page.
		String ticker = heldTicker = table.getValueAt(0, "TickerId");
		assertEquals("buy", table.getValueAt(0, "action"));

		// the Buy button of the tile's popup
		EditorDataService.get().processSignal(watchlist.getRecordId(), Signal.buy, ticker, ticker,
				((Number) table.getValueAt(0, "PickId")).longValue());
		// Reloaded so the map shows the new signal.
		clickMenu("File", "Reload");
		await("the ticker held on the watchlist's map", () -> {
			if (!(Env.getPage() instanceof WatchlistPage))
				return false;
			TickerMapVodel tickers = ((WatchlistPage) Env.getPage()).tickers;
			EyeTable now = tickers == null ? null : tickers.getTable();
			for (int row = 0; now != null && row < now.getRowCount(); row++)
				if (ticker.equals(now.getValueAt(row, "TickerId")))
					return "hold".equals(now.getValueAt(row, "action"));
			return false;
		});
	}

	@Test
	@Order(5)
	void aClickOnATileShowsItsCompanyInThePopup() {
		PickFilterPage screen = newScreen();
		TickerMapView map = (TickerMapView) onEdt(() -> screen.tickers.getWidget());
		edt(() -> {
			// This and the two tests below share Order 5; each one starts from its own new screen.
			screen.tickers.setValue(screen.tickers.getRow(0), true);
			map.popup.show(map, 10, 10);
		});
		String company = TickerService.get().getTickerById(screen.tickers.getSelectedTickerId()).getCompany();
		await("the popup with " + company, () -> map.popup.isShowing() && find(map.popup, JComponent.class,
				c -> c.isShowing() && String.valueOf(textOf(c)).contains(company)) != null);
	}

	@Test
	@Order(5)
	void aClickOnAPositionOfTheBacktestShowsThatPositionInThePopup() {
		PickFilterPage page = newScreen();
		edt(() -> page.backtest.callBacktest());
		await("the backtest's positions", () -> page.backtest.map.getRowCount() > 0);
		edt(() -> S.docker.showFrame("Positions"));
		TickerMapView map = await("the Positions Map", () -> (TickerMapView) page.backtest.map.getWidget());
		// a click on a tile of the Positions Map
		String ticker = onEdt(() -> {
			page.backtest.map.setValue(page.backtest.map.getRow(0), true);
			map.popup.show(map, 10, 10);
			return page.backtest.map.getSelectedTickerId();
		});
		String company = TickerService.get().getTickerById(ticker).getCompany();
		await("the popup with " + company, () -> map.popup.isShowing() && find(map.popup, JComponent.class,
				c -> c.isShowing() && String.valueOf(textOf(c)).contains(company)) != null);
	}

	/** Sort by > Close on the results' map: a group labelled with one close holds only the tiles of that close */
	@Test
	@Order(5)
	void aMapSortedByCloseGroupsEachTileUnderItsClose() {
		PickFilterPage screen = newScreen();
		TickerMapView map = (TickerMapView) onEdt(() -> screen.tickers.getWidget());
		edt(() -> map.sortBy("Close"));
		EyeTable tiles = onEdt(() -> screen.tickers.getTable());
		for (int row = 0; row < tiles.getRowCount(); row++) {
			String group = tiles.getValueAt(row, "cat-index");
			// Formatted as the group labels are, so the two can be compared as text.
			String close = ObjectUtil.format(((Number) tiles.getValueAt(row, "Close")).doubleValue());
			// a range ("Up to 60", "300 and over", ...) or the one close
			assertTrue(group.matches(".*[a-z].*") || group.equals(close), close + " in the group " + group);
		}
	}

	private static String textOf(JComponent c) {
		return c instanceof JLabel ? ((JLabel) c).getText() : c instanceof JTextComponent ? ((JTextComponent) c).getText() : null;
	}

	@Test
	@Order(6)
	void theTickerHeldOnTheWatchlistIsAmongTheHoldingsOfTheHomePage() {
		HoldingPage home = goTo(HoldingPage.class, () -> NavService.get().goHome());
		// heldTicker is set by the Order 4 test; if that test did not run, it is null here.
		await("the held " + heldTicker + " on the home page", () -> {
			EyeTable holdings = home.tickers.getTable();
			for (int row = 0; holdings != null && row < holdings.getRowCount(); row++)
				if (heldTicker.equals(holdings.getValueAt(row, "TickerId")))
					return true;
			return false;
		});
	}

	/** saved, edited and saved again, then saved as another: both records and the reopened screen hold the formula once */
	@Test
	@Order(7)
	void aScreenSavedTwiceAndSavedAsReopensWithItsFormulaOnce() {
		PickFilterPage page = newScreen();
		save(page, "Alpha Screen");
		Long first = page.getRecordId();
		// The edited bound is later searched for in the record and on the reopened page.
		edt(() -> page.screenRoot.getChild(0).getChild(1).callSetValue(50_000));
		clickMenu("File", "Save");
		// Not dirty, so the save has finished, not just started.
		await("the edited formula saved", () -> read(record(first)).contains("50000") && !page.isDirty() && settled());
		clickMenu("File", "Save as");
		answerDialog("Save Stock Screener as", "Beta Screen", "OK");
		// Save as moves the page to the copy's new record id.
		await("the copy in the Explorer", () -> explorerLists("Beta Screen") && !first.equals(page.getRecordId()) && settled());
		Long copy = page.getRecordId();
		goTo(HoldingPage.class, () -> NavService.get().goHome());
		PickFilterPage reopened = goTo(PickFilterPage.class, () -> NavService.get().goForward(EyeType.pickFilter, copy));
		for (Long id : new Long[] { first, copy })
			assertEquals(1, read(record(id)).split("name: filter").length - 1, read(record(id)));
		assertEquals(1, onEdt(() -> reopened.screenRoot.getChildCount()));
		assertEquals(50_000, onEdt(() -> ((Number) reopened.screenRoot.getChild(0).getChild(1).getValue()).intValue()));
	}

	/** File, Restore autosave: the version autosaved when the screen was run replaces the formula edited since */
	@Test
	@Order(8)
	void aRestoredAutosaveReplacesTheFormula() {
		PickFilterPage page = newScreen();
		// The edit to 7 is not saved; the restore must bring back the 100_000 autosaved when the
		// screen was run.
		edt(() -> page.screenRoot.getChild(0).getChild(1).callSetValue(7));
		clickMenu("File", "Restore autosave");
		answerDialog("Restore autosave", null, "OK");
		await("the autosaved formula alone on the page", () -> {
			TermVodel root = Env.getPage() instanceof PickFilterPage ? ((PickFilterPage) Env.getPage()).screenRoot : null;
			return root != null && settled() && root.getChildCount() == 1
					&& ((Number) root.getChild(0).getChild(1).getValue()).intValue() == 100_000;
		});
	}

	@Test
	@Order(9)
	void theUsesOfAFormulaListTheScreenThatUsesIt() {
		PickFilterPage screen = newScreen();
		// the formula saved before in place of Close, as dragged in from the Tools
		LoadNode formula = onEdt(() -> NavService.get().getLoadNode("Last close", EyeType.macro));
		// Uses the "Last close" formula saved by the Order 2 test, named by its id.
		edt(() -> ((TermVodel) screen.screenRoot.getChild(0)).getChild(0).callSetValue("Import_" + formula.id));
		save(screen, "Uses last close");
		goTo(FormulaPage.class, () -> NavService.get().goForward(formula));
		clickMenu("File", "Show Formula Uses");
		FxWebView uses = await("the formula's uses", () -> shown(FxWebView.class));
		await("the screen among them", () -> askWeb(uses, web -> web.getDocument() != null
				&& web.getDocument().getDocumentElement().getTextContent().contains("Uses last close")));
	}

	/** last: the stand-in asks "... backtest is ready. Load it?" on its own a minute later */
	@Test
	@Order(10)
	void aBackgroundBacktestIsListedOnTheHomePageAndLoaded() {
		PickFilterPage page = newScreen();
		save(page, "P/E background run");
		clickMenu("Results", "Backtest in the Background");
		HoldingPage home = goTo(HoldingPage.class, () -> NavService.get().goHome());
		// the Refresh data button of Background Backtests, until the backtest is done
		long[] refreshed = { 0 };
		await("the backtest listed as ready", () -> {
			if (System.currentTimeMillis() - refreshed[0] > 3000) {
				refreshed[0] = System.currentTimeMillis();
				eye.swing.pick.BacktestListView.updateData(null);
			}
			EyeTable list = home.backtests.getTable();
			// Exactly one row: this is the only background backtest of the session.
			return list != null && list.getRowCount() == 1 && "ready".equals(list.getValueAt(0, "status"))
					&& "P/E background run".equals(list.getValueAt(0, "label"));
		});
		// Launched by its label, as listed on the home page.
		edt(() -> eye.vodel.backtest.ClientBacktestService.get().requestLaunch("P/E background run"));
		BackFilterPage loaded = await("the loaded backtest", () -> Env.getPage() instanceof BackFilterPage
				&& settled() ? (BackFilterPage) Env.getPage() : null);
		await("its chart and positions", () -> loaded.backtest.chart.getRowCount() > 200
				&& loaded.backtest.map.getRowCount() > 0);
	}

	/** last: a delete goes back to the home page */
	@Test
	@Order(11)
	void aSavedScreenerIsListedInTheExplorerAndDeleted() throws Exception {
		PickFilterPage page = newScreen();
		save(page, "Under a hundred grand");
		Long id = page.getRecordId();
		assertTrue(Files.readString(record(id).toPath()).contains("Under a hundred grand"));

		clickMenu("File", "Delete");
		answerDialog("Delete", null, "Yes");
		// Both the record file and the Explorer entry must be gone.
		await("the Explorer without the screen", () -> !record(id).exists() && !explorerLists("Under a hundred grand"));
		// and the user is back on a working home page
		await("the home page after the delete", () -> Env.getPage() instanceof HoldingPage && settled()
				&& explorerLists("Synopsis"));
	}
}
