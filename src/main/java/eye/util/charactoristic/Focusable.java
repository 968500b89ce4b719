/*
 * Something that can be asked to take focus through requestFocus.
 */
package eye.util.charactoristic;

public interface Focusable {
	void requestFocus();
}
