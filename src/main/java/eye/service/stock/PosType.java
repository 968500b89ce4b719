package eye.service.stock;

import eye.util.StringUtil;

/**
 * The state of a position or of a simulator trade.
 */
public enum PosType {
	BOUGHT("Bought"), SOLD("Sold"), SHORTING("Shorting"), COVERED("Covered"), PENDING_BUY("Pending buy"),
	PENDING_SELL("Pending sell"), PENDING_SHORT("Pending short"), PENDING_COVER("Pending cover");

	private final String label;

	private PosType(String label) {
		this.label = label;
	}

	/** the type named by the text, or null */
	public static PosType getValue(String text) {
		if (StringUtil.isEmpty(text)) {
			return null;
		}
		return valueOf(text.trim().toUpperCase());
	}

	public static boolean isShort(Object value) {
		PosType type = value instanceof PosType ? (PosType) value : getValue((String) value);
		return type != null && type.isShort();
	}

	/** the button that leaves this position */
	public String emitExitButton() {
		return isShort() ? "Cover " : "Sell ";
	}

	/** how the position is held, as in "Approx. $100 held long" */
	public String emitHeld() {
		if (isPending()) {
			return label.toLowerCase();
		}
		return isShort() ? "held short" : "held long";
	}

	public String getLabel() {
		return label;
	}

	public boolean isPending() {
		return name().startsWith("PENDING");
	}

	public boolean isShort() {
		switch (this) {
		case SHORTING:
		case COVERED:
		case PENDING_SHORT:
		case PENDING_COVER:
			return true;
		default:
			return false;
		}
	}
}
