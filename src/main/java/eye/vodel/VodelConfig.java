package eye.vodel;

/**
 * Switches for how vodel trees are printed (see {@link Vodel#toPrettyString(String, StringBuilder)}).
 */
public class VodelConfig {
	/** print local (unnamed, unregistered) vodels too */
	public static boolean SHOW_LOCALS = true;

	/** mark read only vodels in the print out */
	public static boolean SHOW_READ_ONLY = false;
}
