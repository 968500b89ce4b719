/*
 * Something that tells whether it is hidden, through isHidden.
 */
package eye.util;

public interface Hidable {
	boolean isHidden();
}
