package eye.util;

/** Something with a type name, used to look up what goes with it (views, renderers, services...). */
public interface HasType {
	String getType();
}
