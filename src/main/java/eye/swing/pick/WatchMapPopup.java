/*
 * Builds the action buttons and summary for a ticker picked on a watch map. doBegin reads the
 * view's action and position type into status and shorted, or cancels on a null action. addButtons
 * reads the page's current ticker row into tickerLabel, rowId, reasons and pickId, then picks the
 * enter, exit or hold button set from status. Most buttons are SignalButtons, which send a signal
 * to the data service in the background and run doFinish when the reply is null. A brokerage
 * button is used in place of the plain buy or sell when a live brokerage holds the position.
 */
package eye.swing.pick;

import eye.page.stock.EditorDataService;
import eye.page.stock.EyeRef;
import eye.page.stock.HasWatchMapPage;
import eye.page.stock.HoldingPage;
import eye.page.stock.NavService;
import eye.page.stock.OrderVodel;
import eye.page.stock.RefVodel;
import eye.page.stock.TickerListVodel;
import eye.page.stock.WatchlistPage;
import eye.service.ServiceEnv;
import eye.service.integration.BrokerageService;
import eye.service.stock.EyePosition;
import eye.service.stock.PosType;
import eye.service.stock.PositionService;
import eye.service.stock.Signal;
import eye.service.stock.SignalReason;
import eye.service.stock.TickerService;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.EyeServerButton;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.stock.ImportStockDialog;
import eye.swing.strack.SecView;
import eye.swing.treemap.WatchMapView;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeData;
import eye.transfer.EyeType;
import eye.util.logging.Log;
import eye.util.swing.EyeTitledBorder;
import eye.util.swing.ImageUtil;
import eye.vodel.page.Env;
import eye.vodel.term.Ops;
import eye.vodel.term.TermVodel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

public class WatchMapPopup extends TickerMapPopup<WatchMapView> {

	/**
	 * Parsed from the view's action in doBegin; chooses both the button set in addButtons and the
	 * company colour in createOverview.
	 */
	Signal status;
	private String tickerLabel;
	private EyeButton buy;
	Long pickId;
	private final EditorDataService data = (EditorDataService) Env
			.getDataService();

	/**
	 * False both for a long position and when the position type is missing or does not parse,
	 * because PosType.getValue then gives null.
	 */
	boolean shorted;

	private final HasWatchMapPage page = (HasWatchMapPage) Env.getPage();
	boolean inBrokerageWatchlist;
	private EyeButton sell;
	private String[] reasons;

	public WatchMapPopup(WatchMapView view) {
		super(view);
	}

	/**
	 * Creates the buy button on demand, so buy() works even when enter() built a brokerage button
	 * instead; it fires with a null event.
	 */
	@Override
	public void buy() {
		if (buy == null)
			createBuy();
		buy.actionPerformed(null);
	}

	/**
	 * On a null server reply the buy is registered against this row's rowId in the view's vodel.
	 */
	public void createBuy() {
		buy = new SignalButton(Signal.buy) {
			@Override
			protected void doFinish() {
				registerBuy();
			}
		};
	}

	/**
	 * A null action is reported to the admin and cancels the popup before super.doBegin, so status
	 * stays unset.
	 */
	@Override
	public void doBegin() {
		HashMap<String, Object> value = (HashMap<String, Object>) view
				.getVodel().getValue();
		String actionText = (String) value.get("action");
		if (actionText == null) {
			ServiceEnv.adminReport("We got a null action from " + value);
			cancel();
			return;
		}
		status = Signal.parse(actionText);
		PosType type = PosType.getValue((String) value.get("position-type"));
		if (type != null)
			shorted = type.isShort();
		else
			shorted = false;
		super.doBegin();
	}

	/**
	 * The never-buy button removes the tile and tells the page before its server call starts; buy
	 * is offered through the brokerage when one can enter, else as a signal button.
	 */
	public void enter(MigPanel buttons) {
		EyeButton neverBuyAction = new SignalButton(Signal.neverBuy) {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				view.removeSelected();
				HasWatchMapPage page = (HasWatchMapPage) Env.getPage();
				page.neverBuy(tickerId);
				super.actionPerformed(arg0);

			}

			@Override
			protected void doFinish() {
				S.updateTimer.restart();

			}

			// Unlike the base SignalButton, this sends the signal without checking that the
			// watchlist id is positive.
			@Override
			protected String doInBackground() {
				Long watchlistId = getWatchlistId();
				String result = data.processSignal(watchlistId, signal,
						tickerId, tickerLabel, pickId);
				return result;
			}
		};
		confButton(neverBuyAction, Signal.neverBuy, tickerLabel);
		wrapColoredButton(buttons, neverBuyAction, ColorService.redBackground);
		if (offerBrokerageEnter())
			enterBrokerage(buttons, false);
		else {
			createBuy();
			confButton(buy, status, tickerLabel);
			wrapColoredButton(buttons, buy, ColorService.greenBackground);
		}
		checkForAdminBuy(buttons);
	}

	/**
	 * Each reason is sorted three ways: a numeric id becomes a filter ref through NavService (an
	 * unresolved one flags NavService for update), the trading-model reason becomes the page's
	 * tradingModel ref, and any other text is shown as a label. reasons must already be set by
	 * addButtons.
	 */
	public void exit(MigPanel buttons) {

		List<EyeRef> blacklistedFilters = new ArrayList();
		for (String reason : reasons) {
			if (EyeData.isId(reason)) {
				EyeRef ref = NavService.get().ensureRef(
						Long.parseLong(reason));
				if (ref == null)
					NavService.get().needsUpdate = true;
				else
					blacklistedFilters.add(ref);
			} else if (SignalReason.tradingmodel.equals(reason)) {
				RefVodel trading = (RefVodel) Env.require("tradingModel");
				blacklistedFilters.add((EyeRef) trading.getValue());
			} else {
				moreInfo.add(new JLabel(SignalReason.getLabel(reason)));
			}
		}
		// When any filter blacklisted the ticker, each is shown as a link that navigates to it;
		// only when none did is a whitelist button offered.
		if (blacklistedFilters.size() > 0) {
			MigPanel blacklisted = new MigPanel(new LC().width(
					"300px:300px:500px").wrapAfter(2));
			blacklisted.setBorder(new EyeTitledBorder("Blacklisted by"));
			moreInfo.add(blacklisted);
			for (final EyeRef blackNode : blacklistedFilters) {
				EyeButton	blackFilter = new EyeButton() {
					@Override
					public void actionPerformed(ActionEvent arg0) {
						NavService.get().goForward(blackNode);
					}
				};
				blackFilter.setButtonStyle(EyeButton.HYPERLINK_STYLE);
				blackFilter.setText(blackNode.recordLabel);
				// The HTML div limits the tooltip description to 400px wide.
				blackFilter.setToolTipText("<HTML><div width=400px>"
						+ blackNode.recordDescription);
				blacklisted.add(blackFilter);

			}
		} else {
			EyeButton button = new SignalButton(Signal.whitelist) {
				@Override
				protected void doFinish() {
					// After whitelisting, the row's action becomes hold, and on a WatchlistPage
					// the ticker is also added to its whitelist.
					WatchMapPopup.this.getPage().tickers.updateById(rowId, "action",
							Signal.hold.name());
					if (page instanceof WatchlistPage) {
						TickerListVodel whitelist = ((WatchlistPage) page).whitelist;
						whitelist.addValue(TickerService.get().getTickerById(
								tickerId));
						whitelist.maybeFireValueChange(false);
					}
				};
			};
			confButton(button, Signal.whitelist, tickerLabel);
			wrapColoredButton(buttons, button, ColorService.greenBackground);
		}
		// With a live brokerage holding the position, both the brokerage enter button and the exit
		// button in column 1 are shown instead of the plain sell.
		if (offerBrokerageExit()) {
			enterBrokerage(buttons, true);
			exitBrokerage(buttons, 1);
		} else {
			sell = new SignalButton(Signal.sell) {
				@Override
				protected void doFinish() {
					view.removeSelected();
					page.accountNeedsReload();
				}
			};
			confButton(sell, status, tickerLabel);
			wrapColoredButton(buttons, sell, ColorService.redBackground);
		}
	}

	public void registerBuy() {
		view.vodel.registerBuy(rowId);
	}

	@Override
	public boolean run() {
		return false;
	}

	public void wrapColoredButton(MigPanel buttons, EyeButton button, Color color) {
		buttons.add(button.wrap(color, Color.BLACK));
	}

	/**
	 * Enter and exit buttons appear only on a saved page (an unsaved one shows a notice instead),
	 * hold buttons only on a saved page, and the chart link always.
	 */
	@Override
	protected void addButtons(MigPanel buttons) {

		// extract info
		HashMap<String, Object> value = (HashMap<String, Object>) getPage().tickers
				.getValue();
		tickerLabel = (String) value.get("Ticker");
		rowId = value.get(TickerService.ROW_ID);
		reasons = (String[]) value.get("reason");
		// Read as Number so any numeric type converts; a missing PickId fails here with a null
		// pointer.
		pickId = ((Number) value.get("PickId")).longValue();
		if (status.isEnter() || status.isExit()) {
			if (Env.getPage().isNewRecord()) {
				JLabel l = new JLabel("You must save before you buy/sell");
				l.setFont(Styles.Fonts.input);
				buttons.add(l);
			} else {
				if (status.isEnter())
					enter(buttons);
				else if (status.isExit())
					exit(buttons);
			}
		} else if (status == Signal.hold) {
			if (!Env.getPage().isNewRecord()) {
				hold(buttons);
			}
		}
		checkForAdminBuy(buttons);

		EyeButton viewChart = new EyeButton("View chart") {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				WatchMapPopup.this.hide();
				view.gotoPick();
			}

		};
		buttons.add(viewChart.actionWrap(EyeType.stockPick.name(),
				ColorService.hyperlink), new CC());
	}

	/**
	 * An exit shows "Sell " or, for a short, "Cover " before the company name in red; a buy shows
	 * the buy label in green; any other status leaves the text and uses black.
	 */
	@Override
	protected void createOverview(EyePanel overview) {
		SecView sec = (SecView) SwingRenderingService.get().ensureWidget(
				page.currentSec);
		if (status.isExit()) {
			String sell = "Sell ";
			if (shorted)
				sell = "Cover ";
			sec.company.setText(sell + ticker.getCompany());
			sec.company.setForeground(ColorService.redText);
		} else if (status == Signal.buy) {
			sec.company.setText(getBuyLabel() + ticker.getCompany());
			sec.company.setForeground(ColorService.greenText);
		} else {
			sec.company.setForeground(Color.black);
		}
		overview.add(sec);
		addPositionInfo(overview);
	}

	@Override
	protected void exitBrokerage(MigPanel buttons, final int col) {
		BrokerageService brokerage = BrokerageService.get();
		final EyePosition position = getPosition();
		if (position != null) {
			EyeButton button = new EyeButton(position.getPositionType()
					.emitExitButton()
					+ tickerLabel) {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					new BrokerageExit(WatchMapPopup.this, position).display();
				}

			};
			if (!brokerage.isReady()) {
				button.setEnabled(false);
				brokerage.connect();
			}
			buttons.setOpaque(true);
			button.asRaised();

			button.setIcon(ImageUtil.getScaledIcon(brokerage.getIcon(), 20, 20));
			buttons.add(button, new CC().cell(col, 0).grow());
			if (!BrokerageService.get().canBuyOrSell()) {
				button.setEnabled(false);
				button.setToolTipText("Cannot sell when the market is closed");
			}
		}
	}

	protected Long getWatchlistId() {
		return Env.getPage().getRecordId();
	}

	protected String getWatchlistLabel() {
		return Env.getPage().getLabel();
	}

	@Override
	protected boolean isShort() {
		return shorted;
	}

	/**
	 * False when there is no brokerage service, it is not live, or there is no position; otherwise
	 * true only if the position's brokerage equals the service's position label, and a mismatch is
	 * logged.
	 */
	protected boolean offerBrokerageExit() {
		BrokerageService brokerage = BrokerageService.get();
		if (brokerage == null || !BrokerageService.isLive())
			return false;
		EyePosition position = getPosition();
		if (position != null) {
			boolean isSame = position.getBrokerage().equals(
					brokerage.getPosLabel());
			if (!isSame) {
				Log.warning("brokerage is not same account '"
						+ position.getBrokerage() + "' vs '"
						+ brokerage.getPosLabel() + "'");
			}
			return isSame;
		}
		return false;
	}

	/**
	 * Acts only when the env holds a "plot-admin_buy" term with op AT: its second child gives the
	 * buy date and the ticker row's value under the same key gives the price. A row without that
	 * price gets no button; any other op is only logged.
	 */
	private void checkForAdminBuy(MigPanel buttons) {
		TermVodel v = (TermVodel) Env.get("plot-admin_buy");
		if (v != null) {
			if (v.op == Ops.AT) {
				final Date adminBuyDate = (Date) v.getChild(1).getValue();
				HashMap<String, Object> value = (HashMap<String, Object>) getPage().tickers
						.getValue();
				Number buyPrice = (Number) value.get("plot-admin_buy");
				if (buyPrice != null) // admin only
				{
					buttons.add(new EyeServerButton("Admin buy") {
						@Override
						protected Object doInBackground() {
							Long watchlistId = getWatchlistId();
							Object value = data.processSignal(watchlistId,
									Signal.buy, tickerId, tickerLabel, pickId,
									adminBuyDate, buyPrice.doubleValue());
							return value;
						}

						@Override
						protected void done(Object answer) {
							SwingRenderingService.get().report((String) answer);
							S.updateTimer.restart(1);
						}
					});
				}
			} else
				Log.warning("trade_bought has op " + v.op + " not AT");
		}

	}

	/**
	 * Offers one sell path: a brokerage exit, a userSell signal when the ticker is not in a
	 * brokerage watchlist, or on a Simulator watchlist shown on a HoldingPage an import trade. A
	 * brokerage enter button may be added after any of them.
	 */
	private void hold(MigPanel buttons) {
		if (offerBrokerageExit()) {
			enterBrokerage(buttons, true);
			exitBrokerage(buttons, 1);
		} else if (!inBrokerageWatchlist) {
			SignalButton sell = new SignalButton(Signal.userSell) {
				@Override
				protected void doFinish() {
				}

				@Override
				protected void done(String msg) {
					SwingRenderingService.get().report(msg);

					// A reply mentioning "whitelist" is taken as removal from the whitelist
					// (updated only when it is rendered); any other reply is taken as a
					// blacklisting on a WatchlistPage.
					if (msg.contains("whitelist")) {
						// was it removed in another page?
						if (page.whitelist != null) {
							if (page.whitelist.isRendered()) {
								page.whitelist
										.removeValue(TickerService.get()
												.getTickerById(tickerId));
								page.whitelist.maybeFireValueChange(false);
								page.accountNeedsReload();
							}
						}

					} else {
						if (page instanceof WatchlistPage) {
							TickerListVodel blacklist = ((WatchlistPage) page).blacklist;
							blacklist.addValue(TickerService.get()
									.getTickerById(tickerId));
							blacklist.maybeFireValueChange(false);
						}
					}
					view.removeSelected();
					S.updateTimer.restart(6000);
				}

			};
			confButton(sell, Signal.userSell, tickerLabel);
			sell.setToolTipText("Sell "
					+ tickerLabel
					+ " either by removing it from the whitelist or blacklisting it");
			wrapColoredButton(buttons, sell, ColorService.redBackground);
		} else if (getWatchlistLabel().startsWith("Simulator")
				&& (Env.getPage() instanceof HoldingPage)) {
			// add a trade that makes the position zero!
			String sellText = shorted ? "Cover" : "Sell";
			EyeButton userSell = new EyeButton() {
				@Override
				public void actionPerformed(ActionEvent e) {
					WatchMapPopup.this.cancel();
					new LazyAction() {

						@Override
						public void run() {
							OrderVodel importOrder = OrderVodel
									.ensureNewImportOrder();
							importOrder.ticker.setValue(tickerId, false);
							// The order is the current share count negated, e.g. a 100 share
							// holding gives -100.0 and a -50 share short gives 50.0.
							importOrder.shares.setValue(
									PositionService.get().getPosition(tickerId)
											.getShares() * -1.0, false);
							new ImportStockDialog().display();
						}
					};
				}
			};
			confButton(userSell, Signal.userSell, tickerLabel);
			userSell.setText(sellText);
			userSell.setToolTipText(sellText + " " + tickerLabel + " by "
					+ "adding a trade");
			wrapColoredButton(buttons, userSell, ColorService.redBackground);
		}
		if (offerBrokerageEnter())
			enterBrokerage(buttons, false);
	}

	/**
	 * doInBackground returns null when the watchlist id is not positive, so such a button runs
	 * doFinish without a server call; a non-null reply is reported instead of running doFinish.
	 */
	public abstract class SignalButton extends EyeServerButton<String> {

		Signal signal;
		String message;

		public SignalButton(Signal signal) {
			 this.signal =signal;
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			// The account is marked for reload before super starts the background work; the crumbs
			// are then updated and the popup hidden.
			S.updateTimer.check(S.UpdateTimer.DEFAULT_DELAY);
			HasWatchMapPage page = (HasWatchMapPage) Env.getPage();
			page.accountNeedsReload();

			super.actionPerformed(arg0);
			WatchMapPopup.this.getPage().crumbs.updateOnReload();
			WatchMapPopup.this.hide();
		}

		protected abstract void doFinish();

		@Override
		protected String doInBackground() {
			Long watchlistId = getWatchlistId();
			if (watchlistId > 0)
				return data.processSignal(watchlistId, signal, tickerId,
						tickerLabel, pickId);
			return null;
		}

		@Override
		protected void done(String msg) {
			S.root.docker.alertPanel.hideAlert();
			if (msg != null)
				SwingRenderingService.get().report(msg);
			else
				doFinish();
		};

	}

}
