package eye.client.service.stock;

import eye.client.connection.ClientConnectionService;
import eye.client.yaml.HasAccountDataService;
import eye.page.stock.FilterPage;
import eye.page.stock.HasAccountPage;
import eye.page.stock.HasWatchMapPage;
import eye.page.stock.HoldingPage;
import eye.page.stock.NavService;
import eye.page.stock.WatchMapVodel;
import eye.page.stock.WatchlistPage;
import eye.service.ServiceEnv;
import eye.service.integration.BrokerageService;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.AbstractOrder;
import eye.service.stock.EyePosition;
import eye.service.stock.PositionService;
import eye.service.stock.Signal;
import eye.service.stock.TickerService;
import eye.service.stock.TickerTable;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.HttpConnectionService;
import eye.util.DateUtil;
import eye.util.NamedMap;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.charactoristic.Callback;
import eye.util.collection.ArrayUtil;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Manages writes to the PositionControl object on server. Our result comes from
 * the returns to eagerAction
 */
public class ClientPositionService extends PositionService {
	/**
	 * Server task name; it is also registered as a lock in addLocks.
	 */
	private static String TASK_CLEAR_POSITIONS = "PositionControl/clearPositions";

	private boolean updated;
	public Date updatedPrices;
	public EyeTable orders;
	public boolean suppressMapUpdate;

	public ClientPositionService() {
		useLazyInit = true;
		setGlobalService(true);
	}

	public static ClientPositionService get() {
		return Env.get().requireService(ClientPositionService.class);
	}

	/**
	 * spot watchlist
	 * 
	 * @param tickerTable
	 * @param row
	 * @return
	 */
	public static boolean isPositionWatchlist(TickerTable tickerTable,
			Object[] row) {
		if (Env.getPage() instanceof HoldingPage) {
			int col = tickerTable
					.findColumn("Watchlist_Label");
			return isPositionWatchlist((String) row[col]);
		} else if (Env.getPage() instanceof WatchlistPage)
			return isPositionWatchlist(Env.getPage().getLabel());
		return false;
	}

	/**
	 * @param eyeOrder
	 */
	public EyePosition buyPosition(final AbstractOrder eyeOrder) {
		// A price of 0 means no fill to record. No position is created; the map is refreshed, or
		// the parent page is flagged to reload on its next load, and null is returned.
		ready();
		if (all == null)
			all = new NamedMap();
		if (eyeOrder.getPortfolio() == null)
			throw new UserException(
					"Please log into your brokerage again, something has gone wrong",
					false);
		if (eyeOrder.getPrice() == 0) {
			new LazyAction() {
				@Override
				public void run() {
					if (Env.getPage() instanceof HasWatchMapPage) {
						getMap().refreshData();
					} else {
						HasAccountPage parent = NavService.get()
								.getParentPage();
						parent.updateOnReload = true;
					}
				}
			};
			return null;
		}

		// Only orders dated today overwrite the current price, so importing an older fill keeps
		// the latest known price.
		EyePosition position = updatePositionFromOrder(eyeOrder);
		if (DateUtil.isToday(eyeOrder.getDate()))
			position.setCurPrice(eyeOrder.getPrice());

		// Runs 200 ms later. It saves with isEnter true, then reports a pending or filled order,
		// plus the remaining buying power when the simulated brokerage is active.
		new LazyAction(200) {
			public void run() {
				savePositions(true);
				String posession = ". You got ";
				TickerService.Ticker ticker = eyeOrder.getTicker();
				if (eyeOrder.isPending())
					posession = ". Pending order for ";
				String report = "<HTML>" + eyeOrder.emitEnterButton()
						+ ticker.getHtmlLabel()
						+ posession
						+ NumberUtil.formatWithUnits(eyeOrder.getShares())
						+ " shares valued at "
						+ NumberUtil.formatCash(eyeOrder.getValue());

				if (BrokerageService.get() instanceof SimBrokerageService)
					report += "<br> You now have "
							+ SimBrokerageService.getCashString()
							+ " in buying power";
				Env.getRenderingService().report(report);
			}
		};
		return position;
	}

	public void buyPosition(AbstractOrder eyeOrder, String accountLabel) {
		eyeOrder.setPortfolio(accountLabel);
		buyPosition(eyeOrder);
	}

	public void clearPositions() {
		ready();
		ClientConnectionService.get().submitAction(TASK_CLEAR_POSITIONS, this,
				null, null, new Callback<EyeRecord>() {
					@Override
					public void call(EyeRecord arg) {
						// After the server clears positions, the simulated brokerage is cleared
						// too, but only while it is connected.
						if (BrokerageService.get() instanceof SimBrokerageService
								&& BrokerageService.get().isConnected())
							ClientConnectionService.get().get(
									"portfolioworld/clear");
					}
				});
	}

	public void createPending() {

	}

	public void debugClearPositions() {
		all.clear();
	}

	public EyeRecord eagerAction(String name, EyeRecord record) {
		assert record != null : "We are missing a recort";
		HttpConnectionService connection = HttpConnectionService.get();
		assert connection != null : " We are missing our connection service";

		// Sends the record as YAML via PUT to PositionControl/<name> and returns the server's
		// reply.
		return connection.put("PositionControl/" + name,
				record.toYaml(), null);

	}

	public void ensureOrders() {
		// Fetched once. Later calls reuse the cached table until orders is set back to null.
		if (orders == null) {
			EyeRecord record = eagerAction("getOrders", new EyeRecord());
			orders = (EyeTable) record.get("orders");
		}
	}

	/**
	 * LOGIC: given an exit order, remove or adjust the position
	 * 
	 * @param eyeOrder
	 * @return
	 */
	public EyePosition exitPosition(AbstractOrder eyeOrder) {
		String tickerId = eyeOrder.getTicker().getId();
		EyePosition pos = all.get(tickerId);
		if (pos != null) {
			// The position is removed only when the remaining shares are exactly zero; otherwise
			// the shares are reduced. A ticker with no position leaves all unchanged and returns
			// null.
			if (pos.getShares() - eyeOrder.getShares() == 0) {
				removePosition(tickerId);
			} else
				pos.setShares(pos.getShares() - eyeOrder.getShares());
		}
		return pos;
	}

	public void exitPosition(AbstractOrder eyeOrder, String accountLabel) {
		try {

			EyePosition pos = exitPosition(eyeOrder);
			assert pos != null : eyeOrder.getTicker().toString()
					+ " with id " + eyeOrder.getTicker().getId()
					+ " did not have a corresponding position";
			assert eyeOrder != null;
			// Assertions may be disabled, so a missing position is still handled here by reporting
			// it to the admin and returning.
			if (pos == null) {
				ServiceEnv.adminReport("How did " + eyeOrder
						+ " have no position?");
				return;
			}

			if (eyeOrder.getPrice() == 0) {
				if (eyeOrder.getPrice() == 0) {
					new LazyAction() {
						@Override
						public void run() {
							getMap().refreshData();
						}
					};
				}
				return;
			}
			assert eyeOrder.getShares() != 0;
			assert pos != null;

			String verb = eyeOrder.emitExited();
			String soldMessage = "<HTML>" + verb
					+ ObjectUtil.format(eyeOrder.getShares()) + " shares in "
					+ pos.getLabel() + " for "
					+ NumberUtil.formatCash(eyeOrder.getPrice())
					+ " per share";
			if (BrokerageService.get() instanceof SimBrokerageService)
				soldMessage += "<br> You now have "
						+ SimBrokerageService.getCashString()
						+ " in buying power";
			Env.getRenderingService().report(soldMessage);
		} catch (Throwable e) {
			// Any failure, including an Error, is reported to the admin, and the user is told to
			// mark the sale as sold by hand.
			ServiceEnv.adminReport(e);
			Env.getRenderingService()
					.report(eyeOrder.getCompany()
									+ " sale went through, but was not registered correctly, so please manually mark it as sold");
		}
	}

	/**
	 * After you finish an import, remove any positions still marked removed
	 */
	public void finishImportPositions(String brokerage) {
		ready();
		boolean isVirtual = isVirtual(brokerage);
		// Iterates over a copy because entries are removed from all inside the loop.
		for (EyePosition position : all.getListCopy()) {
			// Only positions flagged by startImport and not seen again by importPosition are
			// dropped. The import order is startImport, then importPosition per holding, then this
			// method.
			if (position.removed) {
				boolean removeMe;
				if (isVirtual)
					removeMe = position.isVirtual();
				else
					removeMe = StringUtil.equals(position.getBrokerage(),
							brokerage);
				if (removeMe)
					// may not positively match if someone renames account
					all.remove(position);
			}
		}
		savePositions(true);
	}

	public WatchMapVodel getMap() {
		return (WatchMapVodel) ((HasWatchMapPage) Env.getPage()).tickers;
	}

	@Override
	public EyePosition getPosition(String tickerId) {
		if (all != null) {
			EyePosition pos = all.get(tickerId);
			// A negative current price, such as the -1 used before any price is known, is treated
			// as no position.
			if (pos != null && pos.getCurPrice() >= 0)
				return pos;

		}
		return null;
	}

	/**
	 * Local load method
	 * 
	 * @param symbol
	 * @param shares
	 * @param avgCost
	 * @param brokerage
	 * @return
	 */
	public EyePosition importPosition(String symbol, double shares,
			double avgCost, String brokerage) {
		ready();

		// A zero average cost is skipped with a warning, and no position is created.
		if (avgCost == 0) {
			Log.warning(symbol + " should have a cost, so skipping");
			return null;
		}

		if (all == null)
			all = new NamedMap();
		TickerService.Ticker ticker = TickerService.get().getTickerBySymbol(symbol);
		if (ticker == null) {
			Env.getRenderingService().report(
					"Cannot import " + symbol
							+ " as we don't have that ticker in our system");
			return null;
		}
		String id = ticker.getId();
		EyePosition cur = all.get(id);
		if (cur == null) {
			cur = new EyePosition();
			cur.setTicker(id);
			cur.start = new Date();
			all.put(cur);
		} else {
			// A holding seen again during an import is kept, which cancels the removal flag set by
			// startImport.
			cur.removed = false;
			// If cost, shares and brokerage are unchanged, it returns early and skips
			// becomeEnterType and validate.
			if (NumberUtil.equal(cur.avgCost, avgCost)  && cur.getShares() == shares
					&& StringUtil.equals(cur.getBrokerage(), brokerage))
				return cur;
		}
		cur.avgCost = avgCost;
		cur.setShares(shares);
		cur.setBrokerage(brokerage);
		cur.becomeEnterType();
		cur.validate();
		assert cur.start != null;
		return cur;

	}

	
	/**
	 * True once the weights have been adjusted
	 */
	@Override
	public boolean isUpdated() {
		return updated;
	}

	/**
	 * Client-side additional activity
	 */
	@Override
	public void process(TickerTable tickers) {
		ready();
		if (all == null)
			return;
		adjustWeights(tickers);
	}

	@Override
	public void removePosition(String tickerId) {
		super.removePosition(tickerId);
		if (Env.getPage() instanceof HoldingPage) {

			WatchMapVodel vodel = getMap();
			TickerTable table = vodel.getTickerTable();
			int rowIdCol = table.findColumn(TickerService.ROW_ID);
			for (Object[] row : table.getByTicker(tickerId)) {
				Object rowId = row[rowIdCol];
				config("removed row " + ArrayUtil.toString(row));
				if (isPositionWatchlist(table, row))
					if (!(Env.getPage() instanceof HoldingPage)) {
						WatchlistPage page = (WatchlistPage) Env.getPage();
						page.whitelist.removeValue(TickerService.get()
								.getTickerById(tickerId));
					}
				vodel.removeById(rowId, true);
			}
		}
		// Saves with isEnter false, so the holding or watchlist map is refreshed instead of
		// restarting the update timer.
		savePositions(false);
	}

	public void savePositions(final boolean isEnter) {
		ready();
		// The page is captured now. The deferred save reacts to that page and only touches the map
		// or reload while it is still current and suppressMapUpdate is false.
		HasAccountPage page = (HasAccountPage) Env.getPage();
		runLazy("save", () -> {
			EyeTable table = toTable();
			doSave(table);
			if (page.isCurrent() && !suppressMapUpdate) {
				if (isEnter) {
					if (page instanceof HasWatchMapPage) {
						S.updateTimer.restart(1);
					}
				} else if (page instanceof HoldingPage
						|| page instanceof WatchlistPage) {
					new LazyAction() {
						@Override
						public void run() {
							getMap().refreshData();
							config("After save, refresh map");
						}
					};
				}
				registerReload();
			} else {
				return;
			}
		});
		// Runs right away and does not wait for the deferred save.
		setHasPositions(true);
	}

	@Override
	public void setPositions(NamedMap<EyePosition> newPos) {
		// Only a map that differs from the current one is stored and saved.
		if (ObjectUtil.notEquals(newPos, all)) {
			all = newPos;
			savePositions(true);
			Log.config("Finished updating new positions", "data.analysis");
		} else {
			Log.config("Finished updating positions", "data.analysis");

		}
	}

	public void startImport(String brokerage) {
		ready();
		if (all == null)
			return;

		boolean isVirtual = isVirtual(brokerage);
		for (EyePosition position : all.getListCopy()) {
			// Flags every position of this brokerage, and with a virtual brokerage every virtual
			// position. The flag stays until importPosition clears it or finishImportPositions
			// removes the position.
			if (position.getBrokerage().equals(brokerage)
					|| (isVirtual && position.isVirtual()))
				position.removed = true;
		}

	}

	@Override
	protected void addLocks() {
		super.addLocks();
		new MyLock(TASK_CLEAR_POSITIONS);
	}

	@Override
	protected void init() {

		EyeRecord positions = HttpConnectionService.get().get(
				"PositionControl/loadPositions");
		EyeTable table = (EyeTable) positions.get("positions");
		// Without a positions table in the reply, all keeps its current value.
		if (table != null) {
			loadPositions(table);
		}
	}

	private void adjustWeights(TickerTable tickers) {
		if (!tickers.containsColumn("action"))
			return;
		double defaultWeight = 5;
		int weightCol = tickers.findColumn("weight");

		if (all != null) {

			// For new positions the score column shows net gain, but only when the page's score is
			// not custom.
			boolean adjustScore = !(((FilterPage) Env.getPage()))
					.isScoreCustom();

			double avgValue = 0;
			int statusCol = tickers.findColumn("action");
			int closeCol = tickers.findColumn("Close");

			List<Integer> updateWeightRow = new ArrayList<>();
			List<EyePosition> updateWeightPos = new ArrayList<>();
			int numPositions = 0;
			boolean owned = !Env.getPage().isNewRecord();
			// Column 0 holds the ticker id, which is also the key into all.
			for (int i = 0; i < tickers.getRowCount(); i++) {
				String ticker = (String) tickers.getValueAt(i, 0);
				EyePosition pos = all.get(ticker);
				if (pos != null) {
					updateWeightRow.add(i);
					updateWeightPos.add(pos);
					// Only on a page that is not a new record are enter signals in the action
					// column forwarded as buy signals.
					if (owned) {
						Signal s = Signal.parse((String) tickers.getValueAt(
								i, statusCol));
						if (s.isEnter())
							processSignal(tickers, i, Signal.buy);
					}
					// -1 marks a price not yet known, so it is filled from the row's Close value.
					if (pos.getCurPrice() == -1) {
						double close = ((Double) tickers.getValueAt(i,
								closeCol));
						pos.setCurPrice(close);
					}
					avgValue += pos.getAbsValue();
					numPositions++;
					if (adjustScore)
						if (pos.isNew()) {
							tickers.setValueAt(pos.getNetGain(), i, "score");
						}

				} else
					tickers.setValueAt(defaultWeight, i, weightCol);
			}
			// If no row matched, the loop below has nothing to do, so this average is never used.
			avgValue = avgValue / numPositions;
			for (int i = 0; i < updateWeightRow.size(); i++) {

				EyePosition pos = updateWeightPos.get(i);
				int rowIndex = updateWeightRow.get(i);
				// Weight is the square root of the share of the average value in percent. A
				// position at the average gives sqrt(100) = 10, at 4x the average sqrt(400) = 20,
				// and at a quarter sqrt(25) = 5.
				double weight = (pos.getAbsValue() / avgValue) * 100;
				weight = Math.sqrt(weight);
				weight = Math.max(5, weight);
				if (weight > 100) {
					double remainder = Math.log(weight - 300);
					weight = 200 + remainder;
				}

				tickers.setValueAt(weight, rowIndex, "weight");
				tickers.setValueAt(NumberUtil.formatCash(pos.getValue()),
						rowIndex,
						"Estimated Value");
				tickers.setValueAt(pos.getPositionType().name(), rowIndex,
						"position-type");
			}
		}
		// Also set when there are no positions, but not when the table lacks an action column.
		updated = true;
	}

	private void doSave(EyeTable positions) {
		config("start save positions");
		EyeRecord record = new EyeRecord();
		record.add(positions);
		eagerAction("savePositions", record);
	}

	private Long getWatchlistId(EyeTable tickers, int row) {
		// On a holding page each row carries its own watchlist id; elsewhere the page's record id
		// is used.
		if (Env.getPage() instanceof HoldingPage)
			return tickers.getLongAt(row, "Watchlist");
		return Env.getPage().getRecordId();
	}

	/**
	 * local signal handling
	 * 
	 * @param tickers
	 * @param index
	 * @param signal
	 */
	private void processSignal(EyeTable tickers, int index, final Signal signal) {
		String tickerId = (String) tickers.get(index, 0);
		// require: the row's ticker must have a position. adjustWeights only calls this for such
		// rows.
		EyePosition pos = all.require(tickerId);
		Long watchlistId = getWatchlistId(tickers, index);
		assert pos.getTicker() != null;
		String tickerLabel = pos.getLabel();
		Long pickId = tickers.getLongAt(index, "PickId");
		HasAccountDataService.get()
				.runLazy(
						"signal",
						() -> HasAccountDataService.get().processSignal(
								watchlistId, signal, tickerId, tickerLabel,
								pickId));

	}

	private void registerReload() {
		// Retries every 500 ms until the page is live or the service closes. Holding pages never
		// request an account reload.
		if (isClosed()
				)
			return;

		HasAccountPage current = (HasAccountPage) Env.getPage();
		if (current instanceof HoldingPage)
			return;
		boolean live = current.isLive();
		if (live)
			current.accountNeedsReload();
		else
			new LazyAction(500) {
				@Override
				public void run() {
					registerReload();
				}
			};
	}

	private void setHasPositions(boolean positions) {
		// Acts only on a change. On a holding page, turning positions on adds them to the map
		// filter.
		if (hasPositions == positions)
			return;
		if (positions)
			if (Env.getPage() instanceof HoldingPage) {
				HasWatchMapPage page = (HasWatchMapPage) Env.getPage();
				WatchMapVodel map = (WatchMapVodel) page.tickers;
				map.filter.addPositions();
			}
		hasPositions = positions;
	}
}
