package eye.vodel.page;

/**
 * The application pages run in unless they say otherwise.
 */
public class DefaultApp extends AbstractApp {

	public static final DefaultApp instance = new DefaultApp();

	private DefaultApp() {
	}
}
