package eye.util;

/** Something that can also be found under other names. */
public interface HasAliases {
	String[] getAliases();
}
