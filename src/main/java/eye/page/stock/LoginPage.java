package eye.page.stock;

import eye.client.service.stock.EqClientAuthService;
import eye.client.service.stock.MockEqClientAuthService;
import eye.page.SwingPage;
import eye.service.ServiceUtil;
import eye.transfer.EyeType;
import eye.util.LoginEx;
import eye.vodel.page.Env;
import eye.vodel.service.MockDataService;

/**
 * Asks for the user's credentials. Shown when no user is stored or the
 * server refused the stored one (then loginException says why). Its view logs
 * in through {@link HoldingPage#configureAccount(String, String)}.
 */
public class LoginPage extends SwingPage {

	/** log in through the TradeKing brokerage instead of our own accounts */
	public static boolean USE_TRADE_KING;

	public LoginEx loginException;

	public LoginPage() {
		setName("LoginPage");
		setLabel("Login");
		if (USE_TRADE_KING) {
			// rendered by TradeKingLoginView instead of LoginView
			setType("TradeKingLogin");
		}
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.account;
	}

	@Override
	protected void conf(Env env, Mode mode) {
		super.conf(env, mode);
		if (mode.useUi) {
			env.ensureService(EqClientAuthService.class);
			// started here: the start Env.createEnv hands to another thread (no user yet) could still be making its
			// locks when this page, with no user to fetch, at once waits for its services
			ServiceUtil.ensureStarted(Env.getRenderingService());
		} else {
			env.ensureService(MockEqClientAuthService.class);
		}
		// nothing is loaded or saved before the user logs in
		env.ensureService(MockDataService.class);
	}

	@Override
	protected void createVodel() {
		// the credential fields belong to the view; nothing is stored here
	}
}
