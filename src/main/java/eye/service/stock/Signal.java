package eye.service.stock;

import eye.util.StringUtil;

/**
 * What a watchlist says about a ticker, and what the user can tell it.
 */
public enum Signal {
	/** the screen says enter */
	buy("Buy"),
	/** the screen says exit */
	sell("Sell"),
	/** held, nothing to do */
	hold("Hold"),
	/** the user never wants to buy this ticker (blacklist) */
	neverBuy("Never Buy"),
	/** the user sold by hand */
	userSell("Sell"),
	/** the user wants to keep it whatever the screen says */
	whitelist("Keep");

	private final String title;

	private Signal(String title) {
		this.title = title;
	}

	/** the signal named by the text (any case); hold when there is none */
	public static Signal parse(String text) {
		if (StringUtil.isEmpty(text)) {
			return hold;
		}
		for (Signal s : values()) {
			if (s.name().equalsIgnoreCase(text.trim())) {
				return s;
			}
		}
		throw new IllegalArgumentException(text + " is not a signal");
	}

	public String getButtonLabel(String security) {
		switch (this) {
		case neverBuy:
			return "Never buy " + security;
		case whitelist:
			return "Keep " + security;
		case userSell:
		case sell:
			return "Sell " + security;
		case buy:
			return "Buy " + security;
		default:
			return title + " " + security;
		}
	}

	public String getTitle() {
		return title;
	}

	public String getToolTip(String security) {
		switch (this) {
		case buy:
			return "Mark " + security + " as bought";
		case sell:
			return "Mark " + security + " as sold";
		case hold:
			return "Keep holding " + security;
		case neverBuy:
			return "Blacklist " + security + " so this watchlist never buys it";
		case userSell:
			return "Sell " + security + " now, whatever the screen says";
		case whitelist:
			return "Whitelist " + security + " so this watchlist keeps it";
		default:
			return title;
		}
	}

	public boolean isEnter() {
		return this == buy;
	}

	public boolean isExit() {
		return this == sell || this == userSell;
	}

	/** the ticker is currently owned */
	public boolean isHeld() {
		return this == hold || this == sell || this == whitelist;
	}
}
