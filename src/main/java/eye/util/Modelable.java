package eye.util;

/** A model whose fields can be bound to a record by field name. */
public interface Modelable {
	Object get(String fieldName);

	long getId();

	String getLabel();

	String getName();

	void set(String fieldName, Object value);
}
