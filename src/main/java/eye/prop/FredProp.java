package eye.prop;

/**
 * A series of the Federal Reserve's FRED database, named Fred_SERIES (for
 * example Fred_DGS1, the one year treasury rate). It is the same for every
 * security.
 */
public class FredProp extends Prop {
	public static final String PREFIX = "Fred_";

	public FredProp(String name) {
		super(name, OpType.numOp);
		String series = name.startsWith(PREFIX) ? name.substring(PREFIX.length()) : name;
		setLabel("Fred: " + series);
		setTreeName(series);
		setDescription("The FRED economic series <b>" + series
				+ "</b>, as published by the Federal Reserve Bank of St. Louis.");
		source = "FRED";
		global = true;
	}
}
