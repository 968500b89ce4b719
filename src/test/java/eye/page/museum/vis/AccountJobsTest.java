package eye.page.museum.vis;

import static eye.page.museum.vis.Ui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.client.service.stock.ClientPositionService;
import eye.page.folio.PortfolioPage;
import eye.page.folio.UpdateOrderVodel;
import eye.page.stock.AccountPage;
import eye.page.stock.HoldingPage;
import eye.page.stock.NavService;
import eye.page.stock.OrderVodel;
import eye.page.stock.PickFilterPage;
import eye.page.stock.ResearchPage;
import eye.service.stock.EyePosition;
import eye.service.stock.TickerService;
import eye.swing.S;
import eye.swing.common.TickerField;
import eye.swing.table.EyeTableWidget;
import eye.transfer.EyeTable;
import eye.util.NumberUtil;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The account's own jobs: notes on a stock, the simulator's trades and portfolio, export, batch capture. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountJobsTest extends DemoJobs {
	/** the home page, its Welcome dock (Overview) in front */
	static HoldingPage home() {
		HoldingPage home = goTo(HoldingPage.class, () -> NavService.get().goHome());
		await("the Welcome dock", () -> {
			S.docker.showFrame("Overview");
			return find(S.frame, TickerField.class, f -> f.isShowing()) != null;
		});
		return home;
	}

	@Test
	@Order(1)
	void aNoteOnAStockIsKeptByTheServer() throws Exception {
		home();
		// Chart Stock: the ticker chosen in the Welcome dock's field
		TickerField field = onEdt(() -> find(S.frame, TickerField.class, f -> f.isShowing()));
		ResearchPage page = goTo(ResearchPage.class,
				() -> field.addTicker(TickerService.get().guessTicker("AAPL")));
		assertEquals("s-AAPL-1AP", page.getTicker());

		edt(() -> page.secNote.setValue("Waiting for the next iPhone’s launch", true));
		File note = data(dir, "notes/demo/s-AAPL-1AP");
		await("the note on the server", note::exists);
		assertEquals("Waiting for the next iPhone’s launch", Files.readString(note.toPath()));
	}

	@Test
	@Order(2)
	void anImportedTradeIsListedInThePortfolio() {
		importTrade(25.0, 300.0);
		await("the trade on the server", () -> read(data(dir, "orders/demo.yaml")).contains("s-MSFT-3MS"));

		PortfolioPage portfolio = goTo(PortfolioPage.class, () -> button(S.frame, "Portfolio Analysis").doClick());
		EyeTable trades = await("the portfolio's trades", () -> portfolio.orders.getRowCount() > 0
				? portfolio.orders.getTable() : null);
		assertEquals("s-MSFT-3MS", trades.getValueAt(0, "TickerId"));
		assertEquals(25.0, ((Number) trades.getValueAt(0, "shares")).doubleValue());
	}

	/** a trade of MSFT through the home page's Import Trades dialog */
	private static void importTrade(double shares, double price) {
		home();
		later(() -> button(S.frame, "Import Trades").doClick());
		// the dialog opens with the company field in edit
		OrderVodel order = await("the Import Trades dialog", () -> dialog("Import Trades") != null
				&& S.getEditor() != null ? (OrderVodel) Env.get("import-order") : null);
		edt(() -> {
			S.setEditor(null);
			order.ticker.setValue("MSFT", true);
			order.shares.setValue(shares, true);
			order.price.setValue(price, true);
		});
		answerDialog("Import Trades", null, "OK");
	}

	@Test
	@Order(3)
	void thePortfoliosTradesAreExportedToAnExcelFile() throws Exception {
		home();
		goTo(PortfolioPage.class, () -> button(S.frame, "Portfolio Analysis").doClick());
		edt(() -> S.docker.showFrame("Trades"));
		EyeTableWidget table = await("the trades table", () -> find(S.frame, EyeTableWidget.class,
				t -> t.isShowing() && t.getSource().getRowCount() > 0));
		int rows = onEdt(() -> table.getSource().getRowCount());

		// Export, then Export to Excel, and the file's name
		later(() -> find(table, AbstractButton.class, b -> "Excel And CSV Export".equals(b.getToolTipText())).doClick());
		AbstractButton toExcel = await("the export choices", () -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && button(w, "Export to Excel") != null)
					return button(w, "Export to Excel");
			return null;
		});
		later(toExcel::doClick);
		File xls = dir.resolve("trades.xls").toFile();
		JFileChooser chooser = await("the file chooser", () -> find(dialog("Export to Excel file"), JFileChooser.class,
				c -> true));
		edt(() -> {
			chooser.setSelectedFile(xls);
			chooser.approveSelection();
		});
		await("the exported file", () -> xls.length() > 0);
		try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(xls))) {
			assertEquals(rows, book.getSheetAt(0).getLastRowNum(), "a header and a line per trade");
		}
	}

	@Test
	@Order(4)
	void aTradeModifiedInThePortfolioIsChangedOnTheServer() {
		PortfolioPage portfolio = (PortfolioPage) onEdt(Env::getPage);
		// the trade's popup: Modify Trade, and 40 shares instead of 25
		later(() -> {
			portfolio.orders.setValue(portfolio.orders.getRow(0), false);
			portfolio.orders.rowButtons.stream().filter(b -> "Modify Trade".equals(b.getLabel())).findFirst().get()
					.action.actionPerformed(null);
		});
		UpdateOrderVodel edit = await("the trade's form", () -> portfolio.orders.editOrder);
		edt(() -> edit.shares.setValue(40.0, true));
		// the change reloads the page: no error on the way
		List<LogRecord> severe = new CopyOnWriteArrayList<>();
		Handler watch = new Handler() {
			@Override
			public void publish(LogRecord record) {
				if (record.getLevel() == Level.SEVERE)
					severe.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		Log.getLogger(null).addHandler(watch);
		try {
			answerDialog(edit.getLabel(), null, "OK");
			await("the reloaded portfolio", () -> Env.getPage() != portfolio && Env.getPage() instanceof PortfolioPage
					&& settled());
		} finally {
			Log.getLogger(null).removeHandler(watch);
		}
		assertTrue(severe.isEmpty(), () -> "logged " + severe.get(0).getMessage());
		await("the changed trade on the server", () -> read(data(dir, "orders/demo.yaml")).contains("shares: 40.0"));
		assertFalse(read(data(dir, "orders/demo.yaml")).contains("order-id: 2"), "the trade changed, none added");
		// the simulator's positions follow: the home page's holding is of 40 shares
		HoldingPage home = home();
		EyePosition held = await("40 shares held", () -> {
			EyePosition p = ClientPositionService.get().getPosition("s-MSFT-3MS");
			return p != null && p.getShares() == 40 ? p : null;
		});
		await("their value in the holdings", () -> {
			EyeTable holdings = home.tickers.getTable();
			for (int r = 0; holdings != null && r < holdings.getRowCount(); r++)
				if ("s-MSFT-3MS".equals(holdings.getValueAt(r, "TickerId")))
					return NumberUtil.formatCash(40 * held.getCurPrice()).equals(holdings.getValueAt(r, "Estimated Value"));
			return false;
		});
	}

	/** ClientJob's main in a process of its own, against the same server, for the screeners labelled "Batch..." */
	@Test
	@Order(5)
	void batchCaptureWritesTheChartsAndSummaryOfASavedScreener() throws Exception {
		PickFilterPage page = ScreenerJobsTest.newScreen();
		ScreenerJobsTest.save(page, "Batch me");
		Process batch = batch("-filter", "Batch");
		String log = Files.readString(dir.resolve("batch.log"));
		assertEquals(0, batch.exitValue(), () -> log.substring(Math.max(0, log.length() - 3000)));
		File out = new File(dir.resolve("home/.equitieslab").toFile(), "batch/demo/" + page.getRecordId());
		assertTrue(new File(out, "summary.yyml").length() > 0, "the summary");
		assertTrue(new File(out, "chart-1y.jpg").length() > 0, "the one-year chart");
	}

	@Test
	@Order(6)
	void batchCaptureWithABadDateEndsWithItsMessage() throws Exception {
		Process batch = batch("-filter", "Batch", "-start", "notadate");
		assertEquals(2, batch.exitValue());
		assertTrue(Files.readString(dir.resolve("batch.log")).contains("Not a date (yyyy-MM-dd): notadate"));
	}

	/** ClientJob's main for the account demo in a process of its own, against the same server; its output in batch.log */
	static Process batch(String... options) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + dir.resolve("home"), "--add-exports", "java.desktop/sun.awt.datatransfer=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), "eye.client.batch.ClientJob",
				"eye.client.batch.capture.CaptureClientJob", "http://localhost:" + server.getPort() + "/", "demo", "demo"));
		command.addAll(List.of(options));
		Process batch = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(dir.resolve("batch.log").toFile()).start();
		if (!batch.waitFor(5, TimeUnit.MINUTES))
			batch.destroyForcibly();
		return batch;
	}

	@Test
	@Order(7)
	void theAccountsChangedTitleIsSavedAndLoadedAgain() {
		home();
		AccountPage account = goTo(AccountPage.class, () -> button(S.frame, "Account Settings").doClick());
		edt(() -> account.summary.labelBox.setValue("Dana the Investor", true));
		clickMenu("File", "Save");
		await("the title on the server", () -> read(data(dir, "accounts/demo.yaml")).contains("Dana the Investor"));
		home();
		AccountPage again = goTo(AccountPage.class, () -> button(S.frame, "Account Settings").doClick());
		assertEquals("Dana the Investor", onEdt(again.summary.labelBox::getValue));
	}

	/** after the trade changed to 40 shares at 300: a sale of 100 leaves 60 sold short at the sale's price */
	@Test
	@Order(8)
	void aSaleOfMoreThanIsHeldTurnsThePositionShortAtItsPrice() {
		importTrade(-100.0, 310.0);
		EyePosition held = await("60 shares short", () -> {
			EyePosition p = ClientPositionService.get().getPosition("s-MSFT-3MS");
			return p != null && p.getShares() == -60 ? p : null;
		});
		assertEquals(310.0, held.avgCost, 1e-9);
	}
}
