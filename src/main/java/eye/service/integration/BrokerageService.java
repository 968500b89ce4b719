package eye.service.integration;

import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.service.stock.EyePosition;
import eye.service.stock.TickerService;
import eye.service.stock.report.FinanceUtil;
import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.util.charactoristic.Callback;
import eye.util.logging.Log;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.awt.event.ActionEvent;

/**
 * The user's brokerage account, through which positions are entered and
 * exited. At most one is configured (from the account's settings).
 */
public abstract class BrokerageService extends EyeService {

	/** called (on any thread) whenever the connection comes or goes */
	public Runnable onConnectChanged;

	private boolean connected;
	private String account;

	/** the configured brokerage, or null */
	public static BrokerageService get() {
		return ServiceUtil.getService(BrokerageService.class);
	}

	public static <T extends BrokerageService> T configure(Class<T> brokerage) {
		BrokerageService current = get();
		// Reuses the configured brokerage when it is already of this class; with none configured,
		// isInstance is false and a new one is required.
		if (brokerage.isInstance(current)) {
			return (T) current;
		}
		return ServiceEnv.get().requireService(brokerage, true);
	}

	/**
	 * Sets up the brokerage named in the account settings: IB for Interactive
	 * Brokers, the simulator for "Simulator"; none otherwise.
	 */
	public static void configure(String brokerage) {
		if (brokerage == null || brokerage.trim().isEmpty()) {
			return;
		}
		// Matching ignores case and surrounding spaces: "IB" and anything containing "interactive"
		// pick IB, and anything starting with "sim" picks the simulator.
		String name = brokerage.trim().toLowerCase();
		if (name.equals("ib") || name.contains("interactive")) {
			configure(IBService.class);
		} else if (name.startsWith("sim")) {
			configure(SimBrokerageService.class);
		} else {
			Log.warning("Unknown brokerage " + brokerage);
		}
	}

	/** a brokerage is configured and connected */
	public static boolean isLive() {
		BrokerageService brokerage = get();
		return brokerage != null && brokerage.isConnected();
	}

	/** trades go through only while the market is open (or the Debug menu's override says so) */
	public boolean canBuyOrSell() {
		// A null override follows the market hours; true or false forces trading on or off
		// whatever the time.
		Boolean override = SimBrokerageService.OVERRIDE_MARKET_IS_OPEN;
		return override != null ? override : FinanceUtil.isMarketOpen();
	}

	/** checks an entry: fills in company and shares (worth about value), then calls back */
	public abstract void checkBuy(TickerService.Ticker ticker, double value, Callback<RequestOrder> response);

	public abstract void checkSell(EyePosition position, Callback<RequestOrder> response);

	public abstract void connect();

	public abstract void disconnect();

	public abstract String getBrokerageId();

	public abstract String getIcon();

	/** the account at the brokerage */
	public String getPortName() {
		return account;
	}

	/** the label positions of this account carry as their brokerage */
	public String getPosLabel() {
		// The account is joined as it stands, so an unset account gives the short name followed by
		// ":null".
		return getShortName() + ":" + account;
	}

	public abstract String getShortName();

	public abstract String getSubtitle();

	public boolean isConnected() {
		return connected;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setConnected(boolean connected) {
		// The callback runs only on a real change, so setting the same state twice notifies
		// nothing.
		boolean changed = this.connected != connected;
		this.connected = connected;
		if (changed && onConnectChanged != null) {
			onConnectChanged.run();
		}
	}

	public abstract void showAccountDetails();

	public abstract void submitEnterOrder(RequestOrder order, Callback<RequestOrder> response);

	public abstract void submitSellOrder(EyePosition position, RequestOrder order, Callback<RequestOrder> response);

	/** fetches the current price of the position's ticker, then runs after on the rendering thread */
	public void updatePrice(EyePosition position, Runnable after) {
		runLazy(TASK_UPDATE, () -> {
			double price = TickerService.get().getRealTimePrice(position.getTicker(), false);
			// On a NaN price the position keeps its old price and after is never run.
			if (!Double.isNaN(price)) {
				position.setCurPrice(price);
				RenderingService rendering = Env.getRenderingService();
				rendering.runOnRenderingThread(after, false);
			}
		});
	}

	/** the menu of the configured brokerage (connect, account details, ...), or null without one */
	public static EyeMenu createMenu() {
		BrokerageService brokerage = get();
		if (brokerage == null) {
			return null;
		}
		EyeMenu menu = new EyeMenu("Brokerage");
		brokerage.addToMenu(menu);
		return menu;
	}

	protected void addToMenu(EyeMenu menu) {
		new EyeMenuItem("Connect to " + getShortName(), menu) {
			@Override
			public void actionPerformed(ActionEvent e) {
				connect();
			}
		};
		new EyeMenuItem("Account Details", menu) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Account details need a live connection; otherwise the user is only told to
				// connect.
				if (!isConnected()) {
					ServiceEnv.report("Must be connected to see your account.");
				} else {
					showAccountDetails();
				}
			}
		};
	}
}
