/*
 * Maps each sell-reason code to a display label and joins several labels into one text, one label
 * per line.
 */
package eye.service.stock;

import eye.transfer.EyeData;
import eye.util.StringUtil;

/**
 * Why a watchlist sells: reasons arrive as short codes, or as the id of the
 * screen that blacklisted the ticker.
 */
public class SignalReason {
	public static final String tradingmodel = "tradingmodel";

	public static String getLabel(String reason) {
		if (reason == null) {
			return "";
		}
		switch (reason) {
		case tradingmodel:
			return "The trading model's sell rule";
		case "filter":
			return "No longer passes the screen";
		case "blacklist":
			return "Blacklisted";
		case "stop-loss":
			return "Stop loss reached";
		case "take-profit":
			return "Profit target reached";
		case "user":
			return "Sold by you";
		default:
			// A code that is an id names the screen that blacklisted the ticker. Any other unknown
			// code is title-cased, with dashes and underscores turned into spaces.
			if (EyeData.isId(reason)) {
				return "Blacklisted by screen " + reason;
			}
			return StringUtil.convertToTitleCase(reason.replace('-', ' ').replace('_', ' '));
		}
	}

	public static String toPrettyString(String[] reasons) {
		if (reasons == null) {
			return "";
		}
		StringBuilder b = new StringBuilder();
		for (String reason : reasons) {
			// The separator goes only between labels, so the text has no trailing newline.
			if (b.length() > 0) {
				b.append('\n');
			}
			b.append(getLabel(reason));
		}
		return b.toString();
	}
}
