package eye.swing;

/**
 * Anchor for the help resources (help.css beside this class).
 */
public class HelpBrowser {

	private HelpBrowser() {
	}

}
