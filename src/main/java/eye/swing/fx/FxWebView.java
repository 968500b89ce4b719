package eye.swing.fx;

import com.jidesoft.popup.JidePopup;

import eye.swing.S;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.net.URL;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebView;

/**
 * A JavaFX web view inside Swing, for html that Swing's own html cannot show; it can be shown in a balloon over
 * the main window.
 */
public class FxWebView extends JFXPanel {

	private WebView web;
	private String pendingHtml;

	public FxWebView() {
		// creating the panel starts JavaFX; keep it running when this view closes
		Platform.setImplicitExit(false);
		Platform.runLater(() -> {
			web = new WebView();
			setScene(new Scene(web));
			if (pendingHtml != null) {
				web.getEngine().loadContent(pendingHtml);
				pendingHtml = null;
			}
		});
	}

	public void setHtml(final String html) {
		Platform.runLater(() -> {
			if (web == null) {
				pendingHtml = html;
			} else {
				web.getEngine().loadContent(html);
			}
		});
	}

	/** shows the page at the address, with the style sheet; links in the page navigate */
	public void setPage(final String url, final URL styleSheet) {
		Platform.runLater(() -> {
			web.getEngine().setUserStyleSheetLocation(styleSheet.toString());
			web.getEngine().load(url);
		});
	}

	/** shows the view in a movable, resizable balloon of the given size over the main window */
	public void showInBalloon(int width, int height) {
		setPreferredSize(new Dimension(width, height));
		JidePopup popup = new JidePopup();
		popup.getContentPane().setLayout(new BorderLayout());
		popup.getContentPane().add(this, BorderLayout.CENTER);
		popup.setMovable(true);
		popup.setResizable(true);
		popup.setOwner(S.frame);
		popup.setDefaultFocusComponent(this);
		int x = S.frame == null ? 0 : S.frame.getX() + Math.max(0, (S.frame.getWidth() - width) / 2);
		int y = S.frame == null ? 0 : S.frame.getY() + Math.max(0, (S.frame.getHeight() - height) / 2);
		popup.showPopup(x, y, S.frame);
	}

}
