package eye.swing;

import eye.util.swing.BrowserUtil;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Follows clicked links: internal links in the app, others in the browser.
 */
public class EyeHyperlinkListener implements HyperlinkListener {

	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
		if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
			return;
		}
		String href = e.getURL() != null ? e.getURL().toString() : e.getDescription();
		if (href != null) {
			BrowserUtil.clickOnLink(href);
		}
	}

}
