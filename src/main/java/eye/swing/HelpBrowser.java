package eye.swing;

import eye.swing.fx.FxWebView;

/**
 * The help browser: a help page in the program's web view, styled by the help style sheet (help.css beside this
 * class, as Styles.initHelpCss writes it with the user's zoom).
 */
public class HelpBrowser extends FxWebView {

	public HelpBrowser(String url) {
		setPage(url, Styles.HELP_CSS);
	}

}
