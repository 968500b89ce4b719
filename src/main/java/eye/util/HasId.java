/*
 * Something that gives a string id through getId.
 */
package eye.util;

public interface HasId {
	String getId();
}
