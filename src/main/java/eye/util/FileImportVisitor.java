package eye.util;

import java.io.IOException;

/** Imports a tab separated file. */
public interface FileImportVisitor {
	void processTabFile(String path) throws IOException;
}
