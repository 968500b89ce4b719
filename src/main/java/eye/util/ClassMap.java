package eye.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Classes by type name, to create the right one for a typed object. A class is registered under its simple
 * name minus the suffix of this map (with "View": HoldingView under "Holding"). {@link #create(HasType)}
 * instantiates the class for the object's type; failing that, for the types of the object's superclasses
 * (so a class registered for "Vodel" serves every vodel without one of its own).
 */
public class ClassMap<T> {
	private final String suffix;
	private final Map<String, Class<? extends T>> classes = new LinkedHashMap<String, Class<? extends T>>();

	public ClassMap(String suffix) {
		this.suffix = suffix;
	}

	public T create(HasType typed) {
		Class<? extends T> target = find(typed);
		if (target == null) {
			throw new IllegalStateException("No " + suffix + " for " + typed.getType() + " (" + typed.getClass().getName() + ")");
		}
		try {
			return target.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/** The class registered for the object's type, or for the type of the nearest superclass that has one */
	public Class<? extends T> find(HasType typed) {
		for (String type : TypedObject.getTypeNames(typed)) {
			Class<? extends T> found = classes.get(type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Registers the class under its type name */
	public void put(Class<? extends T> target) {
		classes.put(TypedObject.getTypeName(target, suffix), target);
	}

	public int size() {
		return classes.size();
	}
}
