package eye.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Visits a directory tree with {@link FileUtil#process(FileVisitor, File)}: {@link #accept(File)} picks the
 * entries to go into, then each directory is given to {@link #processDir(File)} and each file to
 * {@link #processFile(File)}.
 */
public abstract class FileVisitor implements FileFilter {

	/** By default every entry is visited */
	@Override
	public boolean accept(File file) {
		return true;
	}

	/** Called for each directory before its entries; by default nothing is done */
	public void processDir(File dir) throws Exception {
	}

	public abstract void processFile(File file) throws Exception;
}
