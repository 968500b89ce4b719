package eye.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The reversible encoding of passwords and keys exchanged with the server (which decodes what the client
 * sends and encodes what it sends back): UTF-8, then URL-safe Base64 without padding, so the result can go
 * in a query string as it is. It hides the text from a casual look; it is not a cipher.
 */
public class EncryptUtil {

	/** Decodes what {@link #encrypt(String)} made */
	public static String decrype(String encrypted) {
		if (encrypted == null) {
			return null;
		}
		return new String(Base64.getUrlDecoder().decode(encrypted.trim()), StandardCharsets.UTF_8);
	}

	public static String encrypt(String text) {
		if (text == null) {
			return null;
		}
		return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
