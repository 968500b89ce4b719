package eye.service;

/**
 * Who is logged in, and what they may do.
 */
public abstract class AuthService extends EyeService {

	/** the server answers as if the user were the owner of every record */
	public boolean superAdminMode;

	/** asks the server for its debug data set */
	public boolean useDebugData;

	public static AuthService get() {
		return ServiceUtil.requireService(AuthService.class);
	}

	public static boolean isAdminUser() {
		AuthService auth = ServiceUtil.getService(AuthService.class);
		return auth != null && auth.isAdmin();
	}

	/** forgets the current user */
	public abstract void clear();

	public abstract String getPassword();

	public abstract String getUserLabel();

	public abstract String getUserName();

	/** true for the accounts of the maker's staff */
	public boolean isDebuggingAccount() {
		return isAdmin();
	}

	public abstract boolean isInstitutional();

	/** refreshes the user's preferences from the server */
	public abstract void update();

	protected abstract boolean isAdmin();
}
