package eye.page.museum.vis;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The jobs of the account "demo" (marked paid by the stand-in's test-only call), logged in on its home page. */
abstract class DemoJobs {
	@TempDir
	static Path dir;
	static StandInServer server;

	@BeforeAll
	static void start() throws Exception {
		server = Ui.start(dir, "demo");
		Ui.logInToHome("demo", "demo");
	}

	@AfterAll
	static void stop() {
		server.stop();
	}
}
