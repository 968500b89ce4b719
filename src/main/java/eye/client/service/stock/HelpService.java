/*
 * Maps help keys to wiki URLs and works out which help page to open for the current page. init
 * rebuilds the map through link, and get() calls ready() on the shared instance before returning
 * it. getHelpUrl tries the lower-cased key alone, then the record type name plus the key, then the
 * record type name alone. If none of these is in the map, it builds the record type's introduction
 * wiki page.
 */
package eye.client.service.stock;

import eye.EyeWiki;
import eye.service.EyeService;
import eye.util.HtmlUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.vodel.page.Env;

import java.util.HashMap;
import java.util.Map;

public class HelpService extends EyeService {
	/**
	 * Lookup key to full wiki URL.
	 */
	private final HashMap<String, String> keys;

	public HelpService() {
		keys = new HashMap<>();
		setGlobalService(true);
		useLazyInit = true;
	}

	public static HelpService get() {
		HelpService service = Env.get().requireService(HelpService.class);
		service.ready();
		return service;
	}

	public boolean checkUrls() {
		for (Map.Entry<String, String> e : keys.entrySet()) {
			// Every entry whose URL fails the check is reported, and the method still returns
			// true.
			if (!HtmlUtil.exists(e.getValue())) {
				Env.getRenderingService().report(e.getKey() + "'s url (" + e.getValue() + "does not exist");
			}
		}
		return true;
	}

	public String getHelpUrl(String key) {
		String helpUrl = null;
		if (key != null) {
			key = key.toLowerCase();
			helpUrl = keys.get(key);
			if (helpUrl == null) {
				// For example, key "account" not found alone is retried as "<record type name>
				// account".
				key = Env.getPage().getRecordType().name() + " " + key;
				helpUrl = keys.get(key);
				Log.config("looking for " + key + ":" + helpUrl, "help");
			}
		}
		if (helpUrl == null) {
			key = Env.getPage().getRecordType().name();
			helpUrl = keys.get(key);
			Log.config("looking for " + key + ":" + helpUrl, "help");

		}
		if (helpUrl == null) {
			// Last resort: a normalized label slug s gives the wiki page "s/s-introduction".
			String slug = helpUrl = Env.getPage().getRecordType().label().toLowerCase();
			slug = StringUtil.javaNormalForm(helpUrl);
			helpUrl = EyeWiki.getPage(slug + '/' + slug + "-introduction");
			Log.config("Opening default:" + helpUrl, "help");
		} else {
			Log.config(key + " found custom :" + helpUrl, "help");
		}
		// The lambda needs an effectively final copy because key may have been reassigned above.
		String finalKey = key;
		BrowserUtil.assertGoodUrl(helpUrl, () -> finalKey);
		return helpUrl;
	}

	@Override
	public boolean isCritical() {
		return false;
	}

	@Override
	protected void init() {
		// Clearing first keeps a repeated init from keeping old entries.
		keys.clear();
		link("explorer", "reference/explorer");
		link("tools", "reference/tools");
		link("messages", "reference/messages");
		link("account account", "home/account-settings");
		link("stockPick", "stock-pick-overview/stock-pick-introduction");
		link("homework", "course/homework");

	}

	private void link(String key, String value) {
		// Prefixing WIKI_LINK turns the relative path into a full URL.
		keys.put(key, EyeWiki.WIKI_LINK + value);
	}

}
