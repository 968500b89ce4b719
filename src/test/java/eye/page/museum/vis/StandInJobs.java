package eye.page.museum.vis;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Jobs against the stand-in server, which each class starts (with its data and the program's home under dir). The
 * dir is kept: the program still writes into its home while the test class ends.
 */
abstract class StandInJobs {
	@TempDir(cleanup = CleanupMode.NEVER)
	static Path dir;
	static StandInServer server;

	/**
	 * Runs once after the class's tests; server must be set by then, or this throws a
	 * NullPointerException.
	 */
	@AfterAll
	static void stop() {
		server.stop();
	}
}
