package eye.prop;

/**
 * A Quandl data set, named Qd_DATABASE.CODE (the permalink's path with a dot).
 * It is the same for every security.
 */
public class QdProp extends Prop {
	public static final String PREFIX = "Qd_";

	public QdProp(String name) {
		super(name, OpType.numOp);
		String code = name.startsWith(PREFIX) ? name.substring(PREFIX.length()) : name;
		setLabel("Quandl: " + code);
		setTreeName(code);
		setDescription("The Quandl data set <b>" + code.replace('.', '/') + "</b>.");
		source = "Quandl";
		global = true;
	}
}
