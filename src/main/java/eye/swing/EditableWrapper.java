package eye.swing;

/**
 * Switches for painting the editable panels.
 */
public class EditableWrapper {

	/** when true, editable panels keep a plain background instead of their gradient */
	public static boolean IGNORE_PAINT = false;

}
