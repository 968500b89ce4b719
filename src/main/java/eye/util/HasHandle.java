package eye.util;

/** Something with a short human readable handle, for logs and messages. */
public interface HasHandle {
	String toHandle();
}
