package eye.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Finds a named resource: first on the class path, then as a file relative to the working directory
 * (where the lib/ directory of an installation lives).
 */
public class ClassLoaderUtil {

	/** The stream of the resource, or null if there is none */
	public static InputStream getResourceAsStream(String name) {
		URL url = getClassPathURL(name);
		try {
			if (url != null) {
				return url.openStream();
			}
			File file = new File(name);
			return file.isFile() ? new FileInputStream(file) : null;
		} catch (FileNotFoundException e) {
			return null;
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/** The class path URL of the resource, else the URL of the file of that name (which may not exist) */
	public static URL getResourceAsURL(String name) {
		URL url = getClassPathURL(name);
		if (url != null) {
			return url;
		}
		try {
			return new File(name).toURI().toURL();
		} catch (MalformedURLException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	private static URL getClassPathURL(String name) {
		String path = name;
		while (path.startsWith("./") || path.startsWith("/")) {
			path = path.substring(path.indexOf('/') + 1);
		}
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = ClassLoaderUtil.class.getClassLoader();
		}
		return loader.getResource(path);
	}
}
