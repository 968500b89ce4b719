/*
 * Moves the simulator portfolio's orders between the order table and a TSV file chosen in a Swing
 * file dialog. Export takes the order table vodel from Env, turns it into TSV text with
 * TsvExportVisitor, saves it, and reports the row count. Import loads the file into an EyeTable
 * and converts every row to a ClientOrder on the calling thread. It then gives the list to a
 * PageWorker whose background step sends it to PortfolioDataService and checks for a portfolio
 * reload.
 */
package eye.simclient;

import eye.page.folio.PortfolioDataService;
import eye.service.ServiceEnv;
import eye.service.stock.ClientOrder;
import eye.service.stock.OrderService;
import eye.service.stock.StockOrder;
import eye.service.stock.TickerService;
import eye.swing.PageWorker;
import eye.swing.S;
import eye.transfer.EyeTable;
import eye.transfer.TsvExportVisitor;
import eye.transfer.TsvLoader;
import eye.util.DateUtil;
import eye.util.FileUtil;
import eye.util.NumberUtil;
import eye.util.UserException;
import eye.vodel.common.TableVodel;
import eye.vodel.page.Env;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;

/**
 * Moves the trades of the current simulator portfolio to and from a tab
 * separated file: columns TickerId (or Symbol), shares, price, date
 * (yyyy-MM-dd), as {@link OrderService} writes them.
 */
public class ImportOrdersForTsv {

	/** writes the portfolio's trades to a file the user picks */
	public static void exportTrades() {
		TableVodel orders = (TableVodel) Env.require(OrderService.TABLE);
		EyeTable table = orders.getTable();
		File file = chooseFile(false);
		// A null file means the user cancelled the dialog, so nothing is written or reported.
		if (file == null) {
			return;
		}
		FileUtil.save(file, new TsvExportVisitor().runToString(table));
		ServiceEnv.report("Exported " + table.getRowCount() + " trades to " + file.getName());
	}

	/** reads trades from a file the user picks and adds them to the portfolio */
	public static void importTrades() {
		File file = chooseFile(true);
		if (file == null) {
			return;
		}
		EyeTable table = TsvLoader.load(FileUtil.load(file), false);
		// Rows are converted before the worker is created, so an unknown ticker in any row throws
		// and stops the import before any order is sent.
		List<StockOrder> orders = toOrders(table);
		new PageWorker() {
			@Override
			protected void doInBackground() {
				PortfolioDataService.get().updateOrder(orders);
				PortfolioDataService.get().checkForPortfolioReload();
			}
		};
		ServiceEnv.report("Importing " + orders.size() + " trades");
	}

	static List<StockOrder> toOrders(EyeTable table) {
		// A TickerId column wins when the file has one; otherwise the Symbol column is used and
		// looked up by symbol.
		boolean byId = table.containsColumn(OrderService.TICKER_ID);
		int tickerCol = table.findColumn(byId ? OrderService.TICKER_ID : "Symbol");
		int sharesCol = table.findColumn(OrderService.SHARES);
		int priceCol = table.findColumn(OrderService.PRICE);
		int dateCol = table.findColumn(OrderService.DATE);
		String portfolio = Env.getPage().getLabel();
		List<StockOrder> orders = new ArrayList<>();
		for (int row = 0; row < table.getRowCount(); row++) {
			String key = String.valueOf(table.getValueAt(row, tickerCol)).trim();
			TickerService.Ticker ticker = byId ? TickerService.get().getTickerById(key)
					: TickerService.get().getTickerBySymbol(key);
			if (ticker == null) {
				// Rows are reported counting from 1, so the first data row (index 0) appears as
				// "Row 1".
				throw new UserException("Row " + (row + 1) + ": unknown ticker " + key, true);
			}
			double shares = NumberUtil.toDouble(table.getValueAt(row, sharesCol));
			double price = NumberUtil.toDouble(table.getValueAt(row, priceCol));
			Object date = table.getValueAt(row, dateCol);
			// A String date goes through parseUserDate first; any other cell value goes to
			// DateUtil.toDate as is. Each order stores the ticker's id, even when the file gave a
			// symbol, and the current page's label as its portfolio.
			orders.add(new ClientOrder(ticker.getId(), shares, price,
					DateUtil.toDate(date instanceof String ? DateUtil.parseUserDate((String) date) : date), portfolio));
		}
		return orders;
	}

	private static File chooseFile(boolean open) {
		JFileChooser chooser = new JFileChooser();
		int answer = open ? chooser.showOpenDialog(S.root) : chooser.showSaveDialog(S.root);
		// Cancel, or closing the dialog, returns null, which both callers treat as doing nothing.
		return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}
}
