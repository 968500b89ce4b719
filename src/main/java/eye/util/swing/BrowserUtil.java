/*
 * Routes a clicked link to the handler that fits it. Internal record links go to the navigation
 * service, and web addresses go to walkthrough handling, the in-app docker view or the system
 * browser. "programRef" links go to the root launcher, and any other text is treated as a wiki
 * page name. launch is the last step for external addresses: if the browser can't be opened, the
 * address is copied to the clipboard and the user is told.
 */
package eye.util.swing;

import eye.EyeWiki;
import eye.client.service.wizard.WalkthroughService;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.service.ServiceEnv;
import eye.swing.S;
import eye.transfer.EyeType;
import eye.util.ExceptionUtil;
import eye.util.HtmlUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.Callable;

public class BrowserUtil {

	/**
	 * Both checks are Java asserts, so they do nothing unless assertions are enabled, and the
	 * existence check also calls HtmlUtil.exists only then.
	 */
	public static void assertGoodUrl(String address) {
		assert address.contains("localhost") || address.contains("http") || address.contains("file"):
			address + " is malformed" ;
		assert HtmlUtil.exists(address):
			address + " does not exist" ;
	}
	
	/**
	 * The context callable is only evaluated to build the message when an assertion fails.
	 */
	public static void assertGoodUrl(String address, Callable<String> context) {
		assert address.contains("localhost") || address.contains("http") || address.contains("file"):
			ExceptionUtil.extractMessage(context)+ " -> url:" + address;
		assert HtmlUtil.exists(address):
			ExceptionUtil.extractMessage(context) + " -> url:" + address;
	}
	
		
	public static void browseToInternalLink(String href, EyeType linkType) {
		// The href must contain both the type's url-safe label and "-link", or substring throws.
		// For a label "abc", "x/abc-42-link" becomes "abc-42", and the next line leaves "42".
		href = href.substring(href.indexOf(linkType.getUrlSafeLabel()), href.indexOf("-link"));
		href = href.substring(href.indexOf("-") + 1);
		// Throws NumberFormatException if anything but digits is left.
		Long id = Long.parseLong(href);
		LoadTreeVodel.LoadNode node = NavService.get().getLoadNode(id, linkType);
		if (node == null) {
			throw new UserException("Sorry, we can't find the internal link " + href, false);
		}
		NavService.get().goForward(node);
	}

	
	public static void clickOnLink(String href) {
		// Internal link types are checked first, so they win over the http, programRef and wiki
		// branches.
		EyeType linkType = EyeType.getInternalLinkType(href);
		if (linkType != null) {
			browseToInternalLink(href, linkType);
		}
		else if (href.startsWith("http")) {
			if (href.contains("walkthrough.docs.google.com")) {
				WalkthroughService.get().handleWalkthroughUrl(href);
			}
			else if (href.contains("backtest")) {
				S.docker.showUrl(href);
			}
			else {
				launch(href);
			}
		}
		else if (href.startsWith("programRef")) {
			S.root.launch(StringUtil.substring(href, "programRef", null));
		}
		else {
			// Links containing "killtask?" are silently ignored here.
			if (!href.contains("killtask?"))
				launchWiki(href);
		}
	}
	

	public static void launch(String urlText) {
		// A trailing paragraph tag is stripped only from http addresses.
		if (urlText.contains("</p>") && urlText.startsWith("http")) {
			urlText = urlText.replace("</p>", "");
		}
		if (urlText.startsWith("http") || urlText.startsWith("file:")) {
			URI url = URI.create(urlText);
			Log.config("Launch:" + urlText , "browser");
			// When LaunchUtil.browse returns false, the address is copied to the clipboard and
			// reported instead.
			if (!LaunchUtil.browse(url)) {
				ClipboardUtil.copyToClipboard(urlText);
				ServiceEnv.report("<HTML> We can't automatically launch your <a href='" + url+ "'>url</a> so we've copied it to your clipboard instead");
			}
		}
		else if (urlText.startsWith("programRef")) {
			S.root.launch(StringUtil.substring(urlText, "programRef", null));			
		}
		else {
			launchWiki(urlText);
		}
	}
	
	public static void launchWebStart(String url) {
		try {
			// If javaws can't be started, the IOException is logged and the url is opened through
			// launch instead.
			Runtime.getRuntime().exec("javaws  -system " + url);		
		}
		catch (IOException e1) {
			Log.warning(e1);
			launch(url);
		}
	}

	public static void launchWiki(String wikiPage) {
		launch(EyeWiki.getPage(wikiPage));
	}	
	
	
	public static void openDir(String fileText) {
		 File f = new File(fileText);
		    // When the desktop API is unsupported nothing happens and no error is raised, while an
		    // open failure is rethrown unchecked.
		    if(Desktop.isDesktopSupported()) {
		      try {
				Desktop.getDesktop().open(f);
			} catch (IOException e) {
				throw ExceptionUtil.wrap(e);
			}
		    }		
	}

	public static String trim(String key) {
		// String.trim only strips characters up to U+0020, so Unicode space characters such as
		// no-break spaces are first turned into plain spaces.
		return key.replaceAll("\\p{javaSpaceChar}", " ").trim();
	}
	

}
