package eye.client.connection;

import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.transfer.EyeRecord;
import eye.transfer.ServerConnectionService;
import eye.util.charactoristic.Callback;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.vodel.page.Env;

import java.util.Map;

/**
 * The desktop client's connection to the server whose address is
 * {@link #PLAY_URL} (the first argument of the program).
 */
public class ClientConnectionService extends ServerConnectionService {

	/** the server's base url; set from the command line */
	public static String PLAY_URL = "http://localhost:9080/";

	/** the maker's web site, where accounts are managed */
	public static String WEBSITE_URL = "https://www.tradebench.example/";

	public static ClientConnectionService get() {
		return ServiceUtil.requireService(ClientConnectionService.class);
	}

	/** points the client at another server */
	public static void resetUrl(String url) {
		if (url != null && !url.endsWith("/")) {
			url = url + "/";
		}
		Log.config("Server url is now " + url, "server");
		PLAY_URL = url;
	}

	/** opens a page of the maker's web site in the browser */
	public static void websiteLogin(String page) {
		BrowserUtil.launch(WEBSITE_URL + page);
	}

	@Override
	public String getAddress() {
		String url = PLAY_URL;
		if (url != null && !url.endsWith("/")) {
			url = url + "/";
		}
		return url;
	}

	public void submitAction(String task, EyeService owner) {
		submitAction(task, owner, null, null, null);
	}

	/**
	 * Runs the action in the background under the owner's lock named task: a
	 * get when there is no record, otherwise a put of the record; then reports
	 * any warning of the server and hands the reply to the callback.
	 */
	public void submitAction(final String task, EyeService owner, final EyeRecord record,
			final Map<String, String> args, final Callback<EyeRecord> callback) {
		owner.runLazy(task, () -> {
			try {
				EyeRecord result = record == null ? get(task, args) : put(task, record, args);
				String warning = result.get("user-warning-message");
				if (warning != null) {
					Env.getRenderingService().report(warning);
				}
				if (callback != null) {
					callback.call(result);
				}
			} catch (Throwable e) {
				Env.getRenderingService().report(e);
			}
		});
	}
}
