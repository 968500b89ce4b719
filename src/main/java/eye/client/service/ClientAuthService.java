/*
 * Keeps the desktop user's name, password, display label and admin and institutional flags in
 * fields. It copies name and password to system keys whenever isStarting() is true, and stores the
 * password only in encrypted form. init reads the stored values back into fields that are still
 * null, so a later start can log in with the saved credentials.
 */
package eye.client.service;

import eye.service.AuthService;
import eye.util.EncryptUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;

/**
 * The desktop user's credentials. They are kept in the user's preferences so
 * that the next start logs in again.
 */
public abstract class ClientAuthService extends AuthService {
	private static final String KEY_USER = "userName";
	private static final String KEY_PASSWORD = "password";

	public String userName;
	protected String password;
	protected String userLabel;
	public boolean adminAccount;
	protected boolean institutional;

	public ClientAuthService() {
		setGlobalService(true);
	}

	@Override
	public void clear() {
		Log.config("Clearing credentials", "auth");
		userName = null;
		password = null;
		userLabel = null;
		adminAccount = false;
		institutional = false;
		if (isStarting()) {
			setSystemKey(KEY_USER, null);
			setSystemKey(KEY_PASSWORD, null);
		}
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public String getUserLabel() {
		// Falls back to the user name when no label was set.
		return userLabel == null ? userName : userLabel;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public boolean isInstitutional() {
		return institutional;
	}

	public boolean isUserPresent() {
		// Both must be non-empty, so a saved name without a password does not count as a present
		// user.
		return StringUtil.notEmpty(userName) && StringUtil.notEmpty(password);
	}

	public void setInstitutional(boolean institutional) {
		this.institutional = institutional;
	}

	public void setPassword(String password) {
		this.password = password;
		if (isStarting()) {
			// A null password erases the stored key instead of encrypting null.
			setSystemKey(KEY_PASSWORD, password == null ? null : EncryptUtil.encrypt(password));
		}
	}

	public void setUserLabel(String userLabel) {
		this.userLabel = userLabel;
	}

	public void setUserName(String userName) {
		this.userName = userName;
		if (isStarting()) {
			setSystemKey(KEY_USER, userName);
		}
	}

	@Override
	public void update() {
	}

	/** reads the stored credentials, unless some were already given */
	@Override
	protected void init() {
		if (userName == null) {
			userName = getSystemKey(KEY_USER);
		}
		if (password == null) {
			String stored = getSystemKey(KEY_PASSWORD);
			if (stored != null) {
				password = EncryptUtil.decrype(stored);
			}
		}
		// keep what was given before start
		if (userName != null) {
			// Re-stores whichever values won above, so credentials given before init replace the
			// stored ones, with the password encrypted again.
			setSystemKey(KEY_USER, userName);
		}
		if (password != null) {
			setSystemKey(KEY_PASSWORD, EncryptUtil.encrypt(password));
		}
	}

	@Override
	protected boolean isAdmin() {
		return adminAccount;
	}
}
