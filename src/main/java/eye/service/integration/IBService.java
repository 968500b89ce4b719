/*
 * Connects the application to an IB trading session through an ApiController, imports the
 * account's stock positions, reports account and open-order summaries, and places buy, sell, short
 * and cover orders. connect() builds a fresh controller and relog() walks the Stage enum, trying
 * one local port per call; a 502 message triggers the next relog, and the last stage opens an
 * IBDialog. Controller callbacks drive the state: connected() runs queued work and accountList()
 * picks the account and starts a PositionHandler. Orders first pass through CheckForTrade, which
 * fills in the company name and flags duplicates, then a Trade subclass places the order and
 * records it in ClientPositionService once IB reports a fill. The inner handlers all read the
 * shared controller field, so connect() must have run before them.
 */
package eye.service.integration;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import com.ib.client.Decimal;
import com.ib.client.Order;
import com.ib.client.OrderState;
import com.ib.client.OrderStatus;
import com.ib.client.OrderType;
import com.ib.client.Types;
import com.ib.controller.AccountSummaryTag;
import com.ib.controller.ApiConnection;
import com.ib.controller.ApiController;

import eye.client.service.stock.ClientPositionService;
import eye.page.stock.FilterPage;
import eye.service.ServiceEnv;
import eye.service.stock.EyePosition;
import eye.service.stock.TickerService;
import eye.swing.LazyAction;
import eye.swing.PageWorker;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.util.HtmlUtil;
import eye.util.Interupt;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.charactoristic.Callback;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

/**
 * To implement the abstract class Brokerage. This is called to
 * connect to Interactive Brokerage
 */
public class IBService extends BrokerageService implements  ApiController.IConnectionHandler, ApiConnection.ILogger {
	
	/**
	 * When true, placeTrade skips the controller and completes each order at once with a price of
	 * 100 and 10 shares.
	 */
	public static boolean MOCK_DEBUG = false;
	
	/**
	 * Replaced on every connect() and set to null by doClose(). Inner handlers read this field
	 * when they run, so they use whatever controller is current at that moment.
	 */
	private ApiController controller;
	/**
	 * Next connection target for relog(). connect() resets it to fullClientConnect, and each
	 * relog() advances it one step before connecting.
	 */
	private Stage stage;
	/**
	 * Incremented before every connection attempt and never reset, so each retry uses a new client
	 * id: 1 on the first attempt, then 2, and so on.
	 */
	int clientId;

	public static IBService get() {
		return configure( IBService.class);
	}

	/**
	 * init() is empty, so the real setup happens in connect().
	 */
	public IBService() {
		setGlobalService(true);
		useLazyInit = true;
	}

	@Override
	public void accountList(List<String> list) {
		config("Account list:" + list);
		setAccount(list.get(0));
		fetchPositions();
	}

	@Override
	public void checkBuy(final TickerService.Ticker ticker,
			final double avgPrice, final Callback<RequestOrder> response ) {
		// Takes the estimated price from the "Close" entry of the ticker map on the current page.
		// This requires the current page to be a FilterPage whose tickers value is a HashMap
		// holding a double under "Close". CheckForTrade then completes the order asynchronously
		// before the response runs.
		final RequestOrder eyeOrder = new RequestOrder(ticker);

		FilterPage page = (FilterPage)Env.getPage();
		HashMap<String, Object> value = (HashMap<String, Object>) page.tickers.getValue();
		double closing = (double) value.get("Close");
		eyeOrder.estimatePerShare  = closing;
		eyeOrder.calcShares(avgPrice);
		
		config("Checking " + ticker + " to see if it's pending " + isConnected());	
		new CheckForTrade(eyeOrder, response);
	}

	@Override
	public void checkSell(EyePosition position,
			final Callback<RequestOrder> response) {
		// Builds the order from the held position's current price and share count, then runs the
		// same contract and duplicate check as checkBuy.
		final RequestOrder eyeOrder = new RequestOrder(position.getTicker());
		eyeOrder.estimatePerShare  = position.getCurPrice();
		eyeOrder.setShares(position.getShares());

		new CheckForTrade(eyeOrder, response);
	}

	@Override
	public void connect() {
		// Drops any previous connection so that only one controller is live.
		if (controller != null) {
			controller.disconnect();
		}
		controller = new ApiController( this, this, this);
		setLogLevel(Level.CONFIG);

		// Each explicit connect restarts the fallback chain at its first stage.
		stage = Stage.fullClientConnect;
		try {
			// An interrupt during this 100 ms pause is rethrown as Interupt.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			throw new Interupt(e);
		}
		config("Attempting login");
		// relog() asserts it is not on the UI thread, so a call from the event thread is moved
		// into a background PageWorker.
		if (Env.isEventThread() ) {
			new PageWorker() {
				@Override
				protected void doInBackground() {
					relog();
				}
			};
		} else relog();
	}

	@Override
	public void connected() {
		config("connnected to IB");
		setConnected( true);
		// Work queued while disconnected runs only after the connected flag is set. The window
		// title changes only if a root window exists.
		runPending();
		if (S.root != null) {
			S.root.setTitle("Connected to IB");
		}
	}

	@Override
	public void disconnect() {
		if (isConnected()) {
			controller.disconnect();
		}
	}

	@Override
	public void disconnected() {
		config("become disconnnected");
		setConnected( false);
		if (S.root != null) {
			S.root.setTitle(null);
		}
	}
	
	@Override
	public void doClose() {
		// Disconnecting and clearing the controller run as a ServiceEnv task. When not connected,
		// the controller is kept.
		config("Disconnect IB");
		if (isConnected()) {
			ServiceEnv.submit( ()-> {	
				controller.disconnect();
				controller = null;
			});
		}
	}

	@Override
	public void error(Exception e) {
		Log.warning(e);
	}

	public void fetchPositions() {
		config("ask for fetch positions");
		// The position request is queued through runLazy under the key "update!", so
		// PositionHandler.run executes later. A port name is needed because run() builds the
		// position label from it.
		assert getPortName() != null;
		runLazy( "update!", new PositionHandler());
	}

	@Override
	public String getBrokerageId() {
		return "Interactive Brokers";
	}

	@Override
	public String getIcon() {
		return "ib-logo.jpg";
	}

	@Override
	public String getShortName() {
		return "IB";
	}

	@Override
	public String getSubtitle() {
		return "Interactive Brokers Edition";
	}
	
	@Override
	public boolean isCritical() {
		return false;
	}
	
	@Override
	public boolean isUpdated() {
		return isConnected();
	}


	@Override
	public void log(String message) {
		// Controller log output is forwarded only when fine logging is on for this service's
		// category.
		if (Log.isFine(catName)) {
			Log.fine(message, catName);
		}
	}

	/** IB reported a problem */
	@Override
	public void message(int id, long errorTime, int errorCode,
			String errorMsg, String advancedOrderRejectJson) {
		// Routes IB messages by code. 103 asks the user to resubmit, a fixed set of codes is
		// logged and ignored, 502 retries on the next stage, and 504 is only logged. Any other
		// code is reported to the user, except for the out-of-date text, which gets a reconnect
		// hint instead.
		config("message:" + errorCode +":" +errorMsg);
		 switch( errorCode) {
         case 103:
             SwingRenderingService.get().report("Uh oh, Somehow IB got a duplicate order if of " + id + " please resubmit your order" );
             break;
         
         case 1100: case 1203: case 1204: case 2104: case 2106: case 2107: case 2158:
        	 config("Ignoring:" + errorMsg, "brokerage");
        	 break;
         case 502: {
        	 config("Failed to make a connection. Trying a new connection");
        	 // The copy is needed because errorMsg is reassigned in the default branch, so it is
        	 // not effectively final and the anonymous worker cannot capture it.
        	 String msg = errorMsg;
        	 new PageWorker() {
				@Override
				protected void doInBackground() {
					// If doClose() has already cleared the controller, no retry is possible, so
					// the user is asked to close the dialog instead.
					if (controller  == null) {
						SwingRenderingService.get().emergencyReport("Sorry, something went wrong, please close your IB Dialog and try again");
						return;
					}
					config("Trying again to connect");
					// Read before relog() advances the stage, so it reflects the stage this retry
					// starts from.
					boolean wasGateway = stage == Stage.fullClientConnect;
					relog();
					if (wasGateway) {
						SwingRenderingService.get().report("gateway:" +msg);
					}
				}
            };
             break;
         }
         case 504:
        	 config("currently disconnected");
        	 break;
                 
         default : {
        	 // A null message is treated as empty so that the indexOf call below cannot throw.
        	 if (errorMsg == null) errorMsg = "";
        	 
        	 if (errorMsg.indexOf("TWS is out of date and must be upgraded.") > -1) {
        		 SwingRenderingService.get().report("To work arround IB bug, please reconnect in 2 minutes") ;
        	 } else {  
        		 config(errorCode + ":" + errorMsg);
        		 SwingRenderingService.get().report("IB:" + errorMsg + " error code "+errorCode);
            	 break;
        	 }
         }
     }
	}

	@Override
	public void show(String text) {
		config("show:"+ text);
	}
	
	@Override
	public void showAccountDetails() {
		// The AccountHandler constructor sends the request itself. The report appears when
		// accountSummaryEnd fires.
		new AccountHandler();
		
	}

	public void showOpenOrders() {
		// Builds one HTML paragraph per open order and reports the whole text once openOrderEnd
		// arrives, then unregisters itself. Error and status callbacks are ignored.
		ApiController.ILiveOrderHandler handler = new ApiController.ILiveOrderHandler() {
			StringBuilder accum = new StringBuilder("<HTML>IB reported:");
			@Override
			public void handle(int orderId, int errorCode, String errorMsg) {
				
			}

			@Override
			public void openOrder(Contract contract, Order order,
					OrderState orderState) {
				String action = order.action().toString().toLowerCase() +" ";
				String symbol = TickerService.get().getTickerBySymbol(contract.symbol()).getHtmlLabel();
				String ammount =  ObjectUtil.format(order.totalQuantity());
				accum.append("<p>" + action  + ammount+ " shares of " + symbol+ "</p>");
			}

			@Override
			public void orderStatus(int orderId, OrderStatus status,
					Decimal filled, Decimal remaining, double avgFillPrice,
					long permId, int parentId, double lastFillPrice,
					int clientId, String whyHeld, double mktCapPrice) {
				
			}

			@Override
			public void openOrderEnd() {
				ServiceEnv.report(accum.toString());
				controller.removeLiveOrderHandler(this);
			}
		};
		controller.reqLiveOrders(handler );
	}

	@Override
	public void submitEnterOrder(final RequestOrder eyeOrder, final Callback<RequestOrder> response ) {
		if (eyeOrder.isShort()) { // negative shares means a short
			new ShortTrade().init(eyeOrder, response);
		} else { //buy a long
			new BuyTrade().init(eyeOrder, response);
		}
	}

	/**
	 * submit the sell order to the brokerage.
	 */
	@Override
	public void submitSellOrder(eye.service.stock.EyePosition position, final RequestOrder eyeOrder,
			final Callback<RequestOrder> response) {
		
		// A short position is closed with a BUY through CoverTrade. A long position is sold
		// through SellTrade.
		config("Sell " + eyeOrder.company + ": " + eyeOrder.getShares() );
		if (eyeOrder.isShort()) { //cover short
			new CoverTrade().init(eyeOrder, response);
			
		} else { //sell a long
			new SellTrade().init(eyeOrder, response);
		}
	}

	@Override
	protected void addToMenu(EyeMenu menu) {
		super.addToMenu(menu);
		new EyeMenuItem("Check Open Orders", menu) {

			@Override
			public void actionPerformed(ActionEvent e) {
				// showOpenOrders uses the controller directly, so the menu action checks the
				// connection first.
				if (!isConnected()) {
					ServiceEnv.report("Must be connected to check your open orders.");
				} else {
					showOpenOrders();
				}
			}
		};
	}

	@Override
	protected void finalize() throws Throwable {
		// If the service is garbage collected while still connected, the live session is
		// disconnected.
		if (controller != null && isConnected()) {
			controller.disconnect();
			config("IB disconect");
		} 
	}

	@Override
	protected void init() {}

	/** Try to retsablish the connection with IB */
	private void relog() {
		// The same controller is disconnected and then reconnected with a new client id.
		if (controller != null) {
			controller.disconnect();
		}
		clientId++;
		config("Logging in as client " + clientId + " using stage " + stage);
		
		assert ServiceEnv.assertNotUIThread();

		// Each case records the following stage before connecting, so a 502 failure handled in
		// message() tries the next port. The order is 7496, then 7497, 4001 and 4002, and after
		// that the IBDialog. For example, if client id 3 fails on 7496, client id 4 tries 7497.
		switch (stage) {
		case  fullClientConnect:  
			stage = Stage.fullPaperConnect;
			config("Try to connec to full client");
			controller.connect("::1", 7496, clientId);
			break;
			
		case fullPaperConnect:	
			stage= Stage.apiClientConnect;
			config("Try to connec to full paper client");
			controller.connect("::1", 7497, clientId);
			break;
			
		case apiClientConnect:
			config("Try to connect to API");
			stage = Stage.apiPaperConnect;
			controller.connect("::1", 4001, clientId);
			break;
			
		case apiPaperConnect: 
			config("Try to connect to paper API");
			stage = Stage.repairAttempt;
			controller.connect("::1", 4002, clientId);
			break;
			
		// This stage does not advance, so later relog calls keep showing the dialog until
		// connect() resets the stage.
		case repairAttempt: new LazyAction() {
			@Override
			public void run() {
				new IBDialog().display();
			}
		};
			break;
		
		default:
			break;
		}
	}

	/**
	 * Requests every summary tag for the "All" group on construction and keeps the latest value
	 * per tag. On the end signal it reports a four-row HTML table and cancels the subscription.
	 */
	private class AccountHandler implements ApiController.IAccountSummaryHandler {
		StringBuilder accum ;
		HashMap<AccountSummaryTag, String> values;
		
		private AccountHandler() {
			accum = new StringBuilder("<HTML><h2> IB account " + getPortName() + "</h2><table>");
			values = new HashMap<>();
			controller.reqAccountSummary("All", AccountSummaryTag.values() , this);
		}

		@Override
		public void accountSummary(String account, AccountSummaryTag tag, String value, String currency) {
			// A later value for the same tag overwrites an earlier one, so with several accounts
			// the last one reported wins.
			values.put(tag, value);
		}

		@Override
		public void accountSummaryEnd() {
			emitCash( "cash", AccountSummaryTag.TotalCashValue);
			emitCash( "buying power", AccountSummaryTag.BuyingPower);
			emitCash( "equities", AccountSummaryTag.GrossPositionValue);
			emitCash( "total value", AccountSummaryTag.EquityWithLoanValue);
			
			Env.getRenderingService().report(accum.toString());
			controller.cancelAccountSummary(this);
		}
		
		/**
		 * Parses the stored text as a double and formats it as cash, e.g. "1234.5" becomes
		 * formatCash(1234.5). A missing tag fails the assert, or throws NullPointerException from
		 * parseDouble when assertions are off.
		 */
		private void emitCash(String title, AccountSummaryTag tag) {
			String valueText = values.get(tag);
			assert valueText != null;
			double value = Double.parseDouble(valueText);
			valueText = NumberUtil.formatCash(value);
			HtmlUtil.emitRow(title, accum, "<td align=right>" + valueText + "</td>");
		}
	}
	 
	/**
	 * Imports the positions reported by IB
	 */
	private class PositionHandler implements  ApiController.IPositionHandler, Runnable {

		/**
		 * Set once in run(), so every position in one import carries the same label.
		 */
		private String accountLabel;
		private final List<EyePosition> positions = new ArrayList<EyePosition>();

		@Override
		public void position(String account, Contract contract,
				Decimal position, double avgCost) {
			config("Add position " + contract.symbol() +":" + position + " shares for " + avgCost);
			
			// Null positions are skipped, and only stock contracts are imported; other security
			// types are ignored.
			if (position == null) return;
			if (contract.secType() == Types.SecType.STK) {
				//Cool, a stock
				String ticker =contract.symbol();
				EyePosition pos =ClientPositionService.get().importPosition( ticker, position.value().doubleValue(), avgCost , accountLabel);
				if (pos != null) {
					positions.add(pos);
				}
			}
		}

		@Override
		public void positionEnd() {
			try {
				// A failure while finishing the import is sent to the admin report, and the
				// position subscription is still cancelled afterwards.
				ClientPositionService.get().finishImportPositions(getPosLabel());
			} catch( Throwable e) {
				ServiceEnv.adminReport("Admin:"+ e);
			}
			controller.cancelPositions(this);
		}

		@Override
		public void run() {
			assert getPortName() != null;
			accountLabel = getPosLabel();
			
			// The position subscription is requested before startImport is called; position
			// callbacks arrive asynchronously on the controller's side.
			controller.reqPositions( this );
			
			ClientPositionService.get().startImport(getPosLabel());
		}	
	}

	/**
	 * Opens a long position with a BUY and records it as a new position once filled.
	 */
	public class BuyTrade extends Trade {

		@Override
		public void doFinishOrder() {
			ClientPositionService.get().buyPosition(eyeOrder, getPosLabel());
		}

		@Override
		protected void doPlaceOrder() {
			placeTrade( Types.Action.BUY);
		}

		@Override
		protected String getSubmitMessage() {
			return "Submitted buy for " + eyeOrder.company;
		}	
	}

	/**
	 * The constructor asks for contract details. The first result's long name becomes the company,
	 * and then live orders are listed: an open order for the same ticker sets duplicate. finish()
	 * passes the order to the response and unregisters the live-order handler.
	 */
	public final class CheckForTrade implements   ApiController.IContractDetailsHandler {
		private final Callback<RequestOrder> response;
		private final RequestOrder eyeOrder;

		public CheckForTrade(RequestOrder order, final Callback<RequestOrder> response) {
			this.response = response;
			eyeOrder = order;
			assert order.ticker != null : " How did we get an order without a ticker?";
			Contract contract = createContract(eyeOrder);
			assert contract != null;
			
			config("request contract details:" + contract);
			controller.reqContractDetails(contract, this);
		}

		@Override
		public void contractDetails( List<ContractDetails> list ) {
			config("recieve contract details:" + list);

			// With an empty list only an admin report is made, and the response is never called.
			if (list.size() == 0) {
				// Should never happen
				ServiceEnv.adminReport("what the heck happened with " +eyeOrder);
				return;
			}

			//Assume the first is what we want
			ContractDetails details = list.get(0);
			eyeOrder.company = details.longName();
			controller.reqLiveOrders(new ApiController.ILiveOrderHandler() {
				public void finish() {
					if (response != null) {
						response.call(eyeOrder);
					}
					controller.removeLiveOrderHandler(this);
				}
        		
				@Override
				public void handle(int orderId, int errorCode, String errorMsg) {
					eyeOrder.setError(errorMsg);
					finish();
				}

				@Override
				public void openOrder(Contract contract, Order order, OrderState orderState) {
					if (contract.symbol().equals(eyeOrder.ticker)) {
						eyeOrder.duplicate = true;
						finish();
					}
				}

				@Override
				public void openOrderEnd() {
					finish();
				}

				@Override
				public void orderStatus(int orderId, OrderStatus status, Decimal filled,
						Decimal remaining, double avgFillPrice, long permId,
						int parentId, double lastFillPrice, int clientId,
						String whyHeld, double mktCapPrice) {
				}
			});
		}
	}

	/**
	 * Closes a short position with a BUY and exits the position once filled.
	 */
	public class CoverTrade extends Trade {

		@Override
		public void doFinishOrder() {
			ClientPositionService.get().exitPosition(eyeOrder, getPosLabel());
		}

		@Override
		protected void doPlaceOrder() {
			placeTrade(  Types.Action.BUY);
		}

		@Override
		protected String getSubmitMessage() {
			return "Submitted cover for " + eyeOrder.company;
		}
	}

	/**
	 * Sells a long position with a SELL and exits the position once filled.
	 */
	public class SellTrade extends Trade {

		@Override
		public void doFinishOrder() {
			ClientPositionService.get().exitPosition(eyeOrder, getPosLabel());
		}

		@Override
		protected void doPlaceOrder() {
			placeTrade( Types.Action.SELL);
		}

		@Override
		protected String getSubmitMessage() {
			return "Submitted sell order for " + eyeOrder.company;
		}

	}

	public class ShortTrade extends Trade {

		@Override
		public void doFinishOrder() {
			// A short is stored with negative shares, e.g. a quantity of 50 is recorded as -50
			// before the position is added.
			eyeOrder.setShares(eyeOrder.getQuantity() * -1);
			ClientPositionService.get().buyPosition(eyeOrder, getPosLabel());
		}

		@Override
		protected void doPlaceOrder() {
			placeTrade(  Types.Action.SELL);
		}

		@Override
		protected String getSubmitMessage() {
			return "Submitted short for " + eyeOrder.company;
		}
	}

	/**
	 * The order of the constants is the fallback order that relog() follows.
	 */
	enum Stage {
		fullClientConnect,
		fullPaperConnect,
		apiClientConnect,
		apiPaperConnect,
		repairAttempt;
	}
	
	/**
	 * Order handler for one RequestOrder. init() stores the order and callback and then places the
	 * order. IB status callbacks finish it through completeOrder(), which runs its body only once
	 * per order.
	 */
	public abstract class Trade implements  ApiController.IOrderHandler {
		public RequestOrder eyeOrder;
		private Callback<RequestOrder> callback;

		public void completeOrder() {
			// Repeated fill, cancel or error callbacks return here once the order is marked done.
			if (eyeOrder.isDone()) return;

			try {
				// The callback is consumed before finishing, so the caller sees the result even if
				// the finishing step fails. The error popup appears only when no callback received
				// the order.
				boolean called = checkCallback();
				controller.removeOrderHandler(this);
				if (!eyeOrder.isError()) {
					eyeOrder.setSubmitMessage(null);
					doFinishOrder();

				} else if (!called && eyeOrder.isError() ) {
					SwingRenderingService.get().report("Order Error:"+ eyeOrder.getMessage());
				}
			}
			finally {
				// The order is marked done even if doFinishOrder throws.
				eyeOrder.state = RequestOrder.State.done;
			}
		}

		@Override
		public void handle(final int errorCode, final String errorMsg) {
			config("Handle:" + errorCode +" for "+ eyeOrder + "(" + errorMsg+ ")");

			try {
				if ( errorCode != 399) { //399 is only a warning
					config (errorCode + ":" + errorMsg);
					eyeOrder.setError(errorMsg);
				} else {
					eyeOrder.setSubmitMessage(errorMsg);
				}
				// Every handle call completes the order, including code 399, which is kept as a
				// submit message rather than an error.
				completeOrder();
			} catch( Throwable e) {
				ServiceEnv.adminReport(e);
			}
		}

		public void init( RequestOrder order, Callback<RequestOrder> callback) {
			eyeOrder = order;
			// The callback must be set before placing the order, because in mock mode placeTrade
			// completes the order synchronously and calls it.
			this.callback = callback;
			doPlaceOrder();
		}

		@Override
		public void orderState(OrderState orderState, Order order) {
		}

		@Override
		public void orderStatus( OrderStatus status, Decimal filled, Decimal remaining, double avgFillPrice,
				long permId, int parentId, double lastFillPrice, int clientId, String whyHeld , double mktCapPrice) {

			config("status:" + eyeOrder + status);

			switch( status) {  
			case Filled:
				eyeOrder.setPrice(avgFillPrice);
				// On a partial fill, e.g. 60 filled and 40 remaining, only the message is updated
				// and the order stays open for later status events.
				if (remaining!= null && (! remaining.isZero()) ) {
					eyeOrder.setSubmitMessage(getSubmitMessage() +". Filled " + filled + ", " + remaining + " remaining shares");
					config(eyeOrder + "need to deal with " +remaining);
					//FIXME: some shares left
				} else {
					eyeOrder.setSubmitMessage(getSubmitMessage());
					completeOrder();
				}
				break;
			case Submitted: 
				// The callback runs once here and is cleared by checkCallback, but the order is
				// not completed, so a later Filled status still finishes it.
				if (callback != null) {
					eyeOrder.setSubmitMessage(eyeOrder.company + " order submitted");
					checkCallback();
				}
				break;
				
			// These statuses are all treated as a cancellation, so the order completes with an
			// error.
			case PendingCancel: case ApiCancelled: case Inactive:
				eyeOrder.setError(eyeOrder.company + " order was canceled, check with IB to find out more");
				completeOrder();
				break;
				
			default: 
				config("Got " + status + eyeOrder);
				break;
			}
		}

		protected abstract void doFinishOrder() ;

		protected abstract void doPlaceOrder() ;

		protected abstract String getSubmitMessage() ;

		protected void placeTrade( final Types.Action action) {
			config("Trade " + eyeOrder + ":" + action);
			final Contract contract = createContract(eyeOrder);
			Order order = new Order();
			
			
			// A limit of 0 means a market order. For example, a limit of 12.5 gives an LMT order
			// at 12.5.
			if (eyeOrder.limit != 0D) {
				order.orderType( OrderType.LMT);
				order.lmtPrice(eyeOrder.limit);
			} else order.orderType( OrderType.MKT );
	    order.totalQuantity( Decimal.get(eyeOrder.getQuantity()) );
	    order.action(action);
	    
	    if (MOCK_DEBUG) {
	    	eyeOrder.setSubmitMessage("mock submit:" + contract+ " " + action);
	    	eyeOrder.setPrice( 100D );
	    	eyeOrder.setShares(10D);
	    	completeOrder();
	    } else
	    controller.placeOrModifyOrder(contract, order, this);
		}

		/**
		 * Hands the order to the callback at most once, clearing the field before calling it so a
		 * re-entrant completion cannot call it again. Returns true only when a callback ran.
		 */
		private boolean checkCallback() {
			if (callback != null) {
				assert eyeOrder.state != RequestOrder.State.start;
				Callback<RequestOrder> myCallback = callback;
				callback = null;
				myCallback.call(eyeOrder);
				return true;
			}
			return false;
		}
	}

	  /**
	   * Every order maps to a stock contract with fixed SMART routing, USD currency and NASDAQ as
	   * the primary exchange; only the symbol comes from the order's ticker.
	   */
	  private static Contract createContract(RequestOrder order ) {
		  Contract contract = new Contract();
		  contract.symbol(order.getTicker().getSymbol() );
		  contract.secType( Types.SecType.STK);
		  contract.exchange("SMART");
		  contract.currency("USD");
		  contract.primaryExch("NASDAQ");
		  return contract;
	  }
}
