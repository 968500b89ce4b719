package eye.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class InputStreamUtil {

	/** All the bytes of the stream, which is closed */
	public static byte[] getBytesFromInputStream(InputStream stream) {
		try (InputStream in = stream) {
			return IOUtils.toByteArray(in);
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/** The resource next to the class (a relative name) or on the class path (a name starting with "/") */
	public static String loadResource(Class<?> owner, String name) {
		URL url = owner.getResource(name);
		if (url == null) {
			throw new UtilException(name + " is not a resource of " + owner.getName());
		}
		return loadResource(url);
	}

	/** The resource of the given class path name */
	public static String loadResource(String name) {
		InputStream stream = ClassLoaderUtil.getResourceAsStream(name);
		if (stream == null) {
			throw new UtilException(name + " is not a resource");
		}
		return toString(stream);
	}

	public static String loadResource(URL url) {
		try {
			return toString(url.openStream());
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/** The text of the stream (UTF-8), which is closed */
	public static String toString(InputStream stream) {
		return toString(stream, true);
	}

	/** The text of the stream (UTF-8); the stream is closed if asked */
	public static String toString(InputStream stream, boolean close) {
		try {
			return IOUtils.toString(stream, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		} finally {
			if (close) {
				IOUtils.closeQuietly(stream);
			}
		}
	}
}
