/*
 * Holds the client-side account state for the logged-in user and fills it from the server's
 * user-prefs record in updateFromFetch. When a user is present, init fetches that record straight
 * away. After that, update fetches it again through runLazy, and only when needsUpdate is set and
 * a user name exists. loginViaBrokerage applies a record it is handed and then sets up the holding
 * account. An unaccepted-terms record leads to a modal prompt on the rendering thread and then a
 * save action, and addLocks registers a lock for that action.
 */
package eye.client.service.stock;

import eye.client.connection.ClientConnectionService;
import eye.client.service.ClientAuthService;
import eye.data.stock.StockData;
import eye.page.stock.DataEditorPage;
import eye.page.stock.EyeRef;
import eye.page.stock.HoldingPage;
import eye.page.stock.NavService;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.service.integration.BrokerageService;
import eye.swing.S;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.util.EncryptUtil;
import eye.util.LoginEx;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.util.logging.LogConfig;
import eye.util.swing.BrowserUtil;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import javax.swing.JOptionPane;

public class EqClientAuthService extends ClientAuthService {
	/**
	 * Action name used both for the terms-save submission and for the lock registered in addLocks.
	 */
	private static final String TASK_SAVE_ACCEPTED = "AccountControl/saveAcceptedTerms";
	
	/**
	 * Once set or resolved, getUserTearSheet returns this without another lookup.
	 */
	private EyeRef tearSheet;
	public boolean needsUpdate;
	public EyeRef myAccount;
	/**
	 * Brokerage configured for this account
	 */
	public String brokerage;

	/**
	 * True when the account has a brokerage account
	 */
	public boolean isBrokerageAccount;
	private boolean isStudent;
	public boolean isProfessor;
	private Number tearSheetId;
	/**
	 * Should nag for next lesson
	 */
	public boolean nagLesson;

	public static EqClientAuthService get() {
		return Env.get().getService(
				EqClientAuthService.class);
	}

	/**
	 * Any answer other than yes, including closing the dialog, shows a contact message and exits
	 * the JVM. Returning from this method therefore means the terms were accepted.
	 */
	public void acceptTerms() {
		String terms = StockData.getTerms();

		int answer = JOptionPane.showConfirmDialog(S.root, terms,
				"Accept Terms and Conditions?", JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE);

		if (answer == JOptionPane.YES_OPTION)
			;
		else {
			JOptionPane
					.showMessageDialog(
							S.root,
							"Please feel free to contact support@tradebench.example with any questions you have about the terms and conditions. \n"
									+ "Once accepted, you will be able to use Tradebench.");

			System.exit(0);
		}

	}

	/**
	 * Only the exact names "test" or "Global" give admin; null gives false.
	 */
	public void checkAdmin(String name) {
		if (name != null)
			this.adminAccount = name.equals("test") || name.equals("Global");
		else
			adminAccount = false;
	}

	/**
	 * Tries the cached tearSheet first, then a ref built from tearSheetId, which is cached. If
	 * both fail it returns the synopsis ref, which is not cached, so the next call repeats the
	 * lookup.
	 */
	public EyeRef getUserTearSheet() {
		NavService.get();
		// if we have a preferred, use that
		if (tearSheet != null)
			return tearSheet;
	
		if (tearSheetId != null) {
			// last visited
			tearSheet = NavService.get().ensureRef(tearSheetId.longValue());
		}
		
		if (tearSheet == null) {
			return NavService.get()
					.ensureSynopsisRef();
		}
		return tearSheet;
	}

	public boolean isStudent() {
		return isStudent;
	}

	/**
	 * The password arrives encrypted and is decrypted here
	 */
	public void loginViaBrokerage(EyeRecord record) {
		// Applying the record first means its status checks can throw LoginEx before the password
		// is read or the holding account is configured.
		updateFromFetch(record);
		String password = (String) record.require("password");
		password = EncryptUtil.decrype(password);
		String userName = (String) record.require("name");
		HoldingPage.configureAccount(userName, password);
	}

	public void setTearSheet(EyeRef tearSheet) {
		this.tearSheet = tearSheet;
	}

	@Override
	public void update() {
		checkAdmin(userName);
		// Clearing needsUpdate inside doFetch stops repeated lazy fetches.
		if (userName != null && needsUpdate) {
		runLazy("update!", this::doFetch);
		}
	}

	/**
	 * assuming the fetch data is ok...
	 */
	public void updateFromFetch(final EyeRecord result) {
		Boolean manager = (Boolean) result.get("isMoneyManager");
		// A false or missing flag leaves the earlier institutional setting unchanged.
		if (manager != null) {
			if (manager == Boolean.TRUE)
				setInstitutional(true);
		}
		isStudent = (Boolean) result.get("isStudent");
		isProfessor = (Boolean) result.get("isProfessor");
		nagLesson = (Boolean) result.get("nagLesson");
		myAccount = new EyeRef(result, EyeType.account);
		setUserName(result.getName());
		String encryptedPassword = (String) result.get("encryptedPassword");
		if (encryptedPassword != null) {
			String password = EncryptUtil.decrype(encryptedPassword);
			setPassword(password);
		}
		// Status 9 only reports a warning and processing continues. Status 100 opens the website
		// login and throws. Any other value above 1 opens the pricing page and throws; for
		// example, 2 throws while 0 or 1 pass. A throw skips the tear sheet, brokerage and terms
		// steps below.
		int status = (Integer) result.require("status");
		if (status == 9) {
			ServiceEnv
					.get()
					.emergencyReport(
							"Your account will be canceled soon, if you don't want to lose access, please go to\n www.tradebench.example/myaccount to fix it");
		} else if (status > 1) {
			// The rendering service may be absent, so it is checked before the window is sent
			// back.
			if (Env.getRenderingService() != null)
				Env.getRenderingService().sendToBack();
			if (status == 100) {
				ClientConnectionService.websiteLogin("myAccount");
				throw new LoginEx(
						"Your account has a problem. Please go to www.tradebench.example/myaccount to fix it");
			} else {
				String url = "https://www.tradebench.example/tradebench-pricing/";
				BrowserUtil.launch(url);
				throw new LoginEx(
						"You need a new subscription to restore your account, go to https://www.tradebench.example/tradebench-pricing/.\n Please contact "
								+ "support@tradebench.example"
								+ " if you have any questions");
			}

		}
		tearSheetId = (Number) result.get(DataEditorPage.TEAR_SHEET);
		Log.config("Auth assigned from " + hashCode(), "auth");
		setUserLabel(myAccount.recordLabel);
		brokerage = (String) result.get("brokerage");
		BrokerageService.configure(brokerage);
		String brokerageAccount = (String) result.get("brokerageAccount");
		// Only whether brokerageAccount is present matters, not its value.
		isBrokerageAccount = brokerageAccount != null;

		boolean accepted = (Boolean) result.require("acceptedTerms");
		// Admin users skip the prompt. Everyone else gets the dialog, and the save action is
		// submitted only after acceptTerms returns.
		if (!accepted) {
			AuthService.get();
			if (!AuthService.isAdminUser() ) {
				RenderingService.get().runOnRenderingThread(() -> {
					acceptTerms();
					ClientConnectionService.get().submitAction(
							TASK_SAVE_ACCEPTED, this);
				}, true);

			}
		}
	}

	@Override
	protected void addLocks() {
		super.addLocks();
		new MyLock(TASK_SAVE_ACCEPTED);
	}

	protected void doFetch() {
		// The flag is cleared before the request, so a failed fetch is not retried by update.
		needsUpdate = false;
		String path = "AccountControl/loadUserPrefs";
		Env.getConnectionService().ready();
		EyeRecord result;
		Log.config("Auth:start", "auth");
		try {
			result = Env.getConnectionService().get(path, null);
		} catch (Throwable e) {
			// UserException messages are logged at info and other errors as warnings. Both clear
			// the state and rethrow as LoginEx.
			if (e instanceof UserException)
				Log.info(e.getMessage());
			else
				Log.warning("while fetching user prefs", e);
			clear();
			throw new LoginEx(e.getMessage(), e);
		}
		updateFromFetch(result);
	}

	@Override
	protected void init() {
		LogConfig.configure();
		super.init();
		if (isUserPresent()) {
			doFetch();
			// Runs after doFetch because updateFromFetch sets the user name that the admin check
			// reads.
			checkAdmin(userName);

		} else
			Log.config("No user found", "auth");
	}
}
