/*
 * Supplies file filters, here one that accepts only directories.
 */
package eye.util;

import java.io.FileFilter;

public class FileFilters {

	public static FileFilter onlyDirectories() {
		return file -> file.isDirectory();
	}
}
