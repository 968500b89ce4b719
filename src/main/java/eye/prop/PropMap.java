package eye.prop;

import eye.prop.Prop.PropCat;
import eye.util.NamedMap;
import eye.util.NamedObject;

/**
 * The properties of one entity: "This" (the security being screened), another
 * ticker (its props are named TICKER:prop), or a group of operators. Props are
 * also filed by their type.
 */
public class PropMap<T extends Prop> extends NamedObject {
	public static final String THIS = "This";

	public Props<T> allProps = new Props<>();
	public Props<T> boolProps = new Props<>();
	public Props<T> numProps = new Props<>();
	public Props<T> dateProps = new Props<>();
	public NamedMap<PropCat> cats = new NamedMap<>();

	/** the ticker this entity is about, null for This */
	private String owner;

	public Prop create(String name, String label, String description, PropCat cat) {
		return create(name, label, description, cat, true);
	}

	/** a number property of this entity; registered (filed here and in its category) when asked */
	public Prop create(String name, String label, String description, PropCat cat, boolean register) {
		Prop prop = new Prop(this, name, label, description, OpType.numOp, cat);
		if (register) {
			prop.register();
		}
		return prop;
	}

	public NamedMap<T> getMap(OpType type) {
		if (type == null) {
			return allProps;
		}
		switch (type) {
		case boolOp:
			return boolProps;
		case numOp:
			return numProps;
		case dateOp:
			return dateProps;
		default:
			return allProps;
		}
	}

	public String getOwner() {
		return owner;
	}

	public boolean isThis() {
		return THIS.equals(getName());
	}

	public void put(T prop) {
		allProps.put(prop);
		if (prop.opType != null && prop.opType != OpType.wildcardOp && prop.opType != OpType.stringOp) {
			getMap(prop.opType).put(prop);
		}
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	@Override
	protected String getTypeSuffix() {
		return "Map";
	}

	/** a map of props whose lookups give props even where the map is used raw */
	public static class Props<P extends Prop> extends NamedMap<P> {
		@Override
		public P get(String name) {
			return super.get(name);
		}
	}
}
