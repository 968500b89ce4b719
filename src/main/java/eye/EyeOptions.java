package eye;

/** Options that change how the client behaves. */
public class EyeOptions {
	/**
	 * log the user out when a page fails to load; when false, a developer on a local server is sent back
	 * to the home page instead
	 */
	public static boolean LOG_OUT_ON_ERROR = false;
}
