package eye.service;

/**
 * The environment of the desktop client (one per page).
 */
public abstract class ClientEnv extends ServiceEnv {

	@Override
	protected boolean isClientEnv() {
		return true;
	}
}
