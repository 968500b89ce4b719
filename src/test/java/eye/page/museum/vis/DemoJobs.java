package eye.page.museum.vis;

import org.junit.jupiter.api.BeforeAll;

/** The jobs of the account "demo" (marked paid by the stand-in's test-only call), logged in on its home page. */
abstract class DemoJobs extends StandInJobs {
	@BeforeAll
	static void start() throws Exception {
		// Subclasses share this one account and login across all their tests.
		server = Ui.start(dir, "demo");
		Ui.logInToHome("demo", "demo");
	}
}
