package eye.page.museum.vis;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Jobs against the stand-in server, which each class starts (with its data and the program's home under dir). */
abstract class StandInJobs {
	@TempDir
	static Path dir;
	static StandInServer server;

	@AfterAll
	static void stop() {
		server.stop();
	}
}
