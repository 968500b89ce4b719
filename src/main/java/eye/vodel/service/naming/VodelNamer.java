package eye.vodel.service.naming;

import eye.util.HasType;
import eye.vodel.Vodel;
import eye.vodel.VodelVisitor;

/**
 * Gives names to the vodels of one kind (the type of a namer is its class name without "Namer", e.g. "Term").
 * As a visitor, it names every unnamed, non local vodel of a tree.
 */
public abstract class VodelNamer<V extends Vodel> extends VodelVisitor<V> implements HasType {

	public VodelNamer() {
	}

	public VodelNamer(Class<V> clazz) {
		super(clazz);
	}

	@Override
	public boolean beginVisit(V vodel) {
		if (vodel.getName() == null && !vodel.isLocal()) {
			createName(vodel);
		}
		return true;
	}

	public abstract void createName(V vodel);

	@Override
	public String getType() {
		String name = getClass().getSimpleName();
		if (name.endsWith("Namer")) {
			name = name.substring(0, name.length() - "Namer".length());
		}
		return name;
	}
}
