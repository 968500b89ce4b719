package eye.client.service.wizard;

import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.swing.S;
import eye.util.logging.Log;

/**
 * Shows the guided walkthrough documents inside the client.
 */
public class WalkthroughService extends EyeService {
	/** walkthrough links carry this marker in front of their real host */
	public static final String MARKER = "walkthrough.";

	public WalkthroughService() {
		setGlobalService(true);
	}

	public static WalkthroughService get() {
		return ServiceUtil.requireService(WalkthroughService.class);
	}

	public void handleWalkthroughUrl(String href) {
		// Every occurrence of the marker is removed, not only the one before the host; the rest is
		// shown.
		String url = href.replace(MARKER, "");
		Log.config("Walkthrough " + url, "browser");
		S.docker.showUrl(url);
	}

	@Override
	protected void init() {
	}
}
