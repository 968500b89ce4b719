package eye.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An object whose type is its simple class name minus {@link #getTypeSuffix()} (so a "HoldingPage" with
 * suffix "Page" has type "Holding"), unless set explicitly.
 */
public abstract class TypedObject implements HasType {
	private String type;

	/** The type name of a class: its simple name without the suffix (the whole name if that leaves nothing);
	 * anonymous classes take the name of their superclass */
	public static String getTypeName(Class<?> c, String suffix) {
		while (c.isAnonymousClass()) {
			c = c.getSuperclass();
		}
		String name = c.getSimpleName();
		if (suffix != null && suffix.length() > 0 && name.endsWith(suffix) && name.length() > suffix.length()) {
			return name.substring(0, name.length() - suffix.length());
		}
		return name;
	}

	/**
	 * The type of the object, then the type names of its class (if its type was set otherwise) and superclasses
	 * (with the object's own suffix removed), nearest first: for a TextBoxVodel "TextBox", "String", ..., "Vodel"
	 */
	public static List<String> getTypeNames(HasType typed) {
		List<String> names = new ArrayList<String>();
		names.add(typed.getType());
		String suffix = typed instanceof TypedObject ? ((TypedObject) typed).getTypeSuffix() : "";
		for (Class<?> c = typed.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			String name = getTypeName(c, suffix);
			if (!names.contains(name)) {
				names.add(name);
			}
		}
		return names;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public String getType() {
		if (type == null) {
			return getTypeName(getClass(), getTypeSuffix());
		}
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/** The end of the class names of this family, removed to get the type */
	protected String getTypeSuffix() {
		return "";
	}
}
