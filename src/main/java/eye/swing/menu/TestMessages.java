package eye.swing.menu;

import eye.service.ServiceEnv;
import eye.util.UserException;

/**
 * Shows one message of each kind, to check how messages look.
 */
public class TestMessages {

	public static void test() {
		ServiceEnv.report("A plain message");
		ServiceEnv.report("<HTML>An <b>html</b> message with a <a href='https://www.example.com'>link</a>");
		ServiceEnv.report(new UserException("An expected user error", true));
		ServiceEnv.report(new IllegalStateException("An unexpected error, as from a bug"));
	}

}
