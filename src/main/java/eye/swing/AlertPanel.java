/*
 * Keeps the messages panel and shows alert popups for errors raised while the user works. addAlert
 * sorts a Throwable into a popup, a hidden popup or an emergency report, and recordAlert stores
 * each message twice: as text in a buffer used for copying and as a component at the top of a list
 * of at most 101 entries. Popups are JidePopups kept in one static field shared by all instances,
 * and a popup still showing is reused so new alerts stack inside it. showAlert drops a repeat of
 * the same message within one second. It reshows a popup that hid within a second of appearing,
 * and it waits or uses a dialog banner when a window other than the main frame is active.
 */
package eye.swing;

import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.EyeMultilineLabel;
import com.jidesoft.swing.PartialLineBorder;

import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.swing.widget.LinkButton;
import eye.swing.widget.MigPanel;
import eye.util.ExceptionUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.UserExceptionWithOk;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.util.swing.SwingUtil;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXEditorPane;
import org.jdesktop.swingx.VerticalLayout;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class AlertPanel extends EyeBorderPanel {

	/**
	 * Put in front of every recorded message in the text buffer, so copied text starts with this
	 * separator.
	 */
	private static final Object MESSAGE_SEPERATOR = "\n---------------------------------\n";
	/**
	 * Opens the desktop mail client with the support address; the failures it catches are rethrown
	 * wrapped by ExceptionUtil.wrap.
	 */
	private static final class EmailSupportListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent event) {
			Desktop desktop = Desktop.getDesktop();
			try {
				desktop.mail(new URI("mailto:support@vendor.example"));
			} catch (IOException | URISyntaxException e) {
				throw ExceptionUtil.wrap(e);
			}
		}
	}

	/**
	 * Static, so hideMessage, hideAlert and showAlert work on the same popup across all AlertPanel
	 * instances.
	 */
	private static JidePopup lastAlert;

	public static void hideMessage() {
		if (lastAlert != null)
			lastAlert.hidePopup();
	}

	private JPanel alertList;

	private MigPanel content;
	/**
	 * Set by create, which the constructor calls; addAlert asserts it.
	 */
	private boolean loaded;
	private StringBuilder messages = new StringBuilder();
	/**
	 * The message after Sizes.addSizesToHtml, used for the one-second duplicate check and for
	 * redisplay; lastMessageDate is when it was shown.
	 */
	private String lastMessage;
	private Date lastMessageDate;
	private String lastRedisplayed;
	private Date lastRedisplayedDate;
	private boolean lastMessageExpected;

	public AlertPanel() {
		create();
	}

	/**
	 * A UserExceptionWithOk goes to emergencyReport and is only recorded, with no popup. For an
	 * expected exception whose cause is not a UserException, the cause is only logged at info
	 * level; otherwise the cause's stack trace is recorded before the message. Since recordAlert
	 * inserts at the top, the message ends up listed above its cause.
	 */
	public void addAlert(Throwable t) {
		assert loaded;
		if (t instanceof UserException) {
			String message = t.getMessage();
			if (t instanceof UserExceptionWithOk) {
				SwingRenderingService.get().emergencyReport(message);
				recordAlert(t.getMessage());
				return;
			}
			UserException ex = (UserException) t;
			if (StringUtil.isEmpty(message)) {
				hideAlert();
			} else {
				showAlert(message,ex.isExpected());
				if (ex.getCause() != null) {
					if (ex.isExpected() && !(ex.getCause() instanceof UserException))
						Log.info("Caused by:" + ExceptionUtil.getMessage(ex.getCause()));
					else {
						recordAlert("Caused by:" + ExceptionUtil.toStringWithStackTrace(ex.getCause()));
					}
				}
				recordAlert(t.getMessage());
			}
		} else {
			showAlert("Sorry, something went wrong with your last action. Check logs for more details",false);
			recordAlert(ExceptionUtil.toStringWithStackTrace(t));
		}
	}

	/**
	 * Empties both the component list and the text buffer, so a later copy holds only newer
	 * messages.
	 */
	public void clearAll() {
		alertList.removeAll();
		messages.setLength(0);
		refresh();
	}

	public void copyToClipboard() {
		copyToClipboard(messages.toString());
	}

	/**
	 * Text containing the marker is cut at it with StringUtil.substring and trimmed before
	 * copying; other text is copied whole.
	 */
	public void copyToClipboard(String txt) {
		if (txt.contains("below. <br><hr>")) {
			txt = StringUtil.substring(txt, "below. <br><hr>", null).trim();
		}
		StringSelection stsel = new StringSelection(txt);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stsel, stsel);

	}

	public JComponent create() {
		createContent();
		loaded = true;
		return alertList;
	}

	public void hideAlert() {
		if (lastAlert != null && lastAlert.isShowing()) {
			lastAlert.hidePopup();
		}
	}

	/**
	 * The text is appended before the component is built, so a failure while building still leaves
	 * the message in the buffer and is only logged. Trimming to 100 and then inserting at index 0
	 * keeps at most 101 entries, newest first, by dropping the oldest.
	 */
	public void recordAlert(String msg) {
		try {
			messages.append(MESSAGE_SEPERATOR);
			messages.append(msg);
			JComponent component = createComponent(msg);
			component.setOpaque(true);
			component.setBackground(ColorService.alertBackground);
			component.setBorder(Styles.alertBorder);
			while (alertList.getComponentCount() > 100)
				alertList.remove(100);
			alertList.add(component, 0);
			revalidate();
			repaint();
		} catch (Throwable e) {
			Log.warning("while adding message", e);
		}
	}

	/**
	 * Puts this panel back as the content pane of the docker's alert frame.
	 */
	public void restore(Docker docker) {
		docker.alertFrame.setContentPane(this);
	}

	/**
	 * Docks the panel on the west side; the frame starts unavailable and is left out of export.
	 */
	public void show(Docker docker) {
		String url = "lib/images/messages.png";
		docker.alertFrame = docker.west("Messages", url, this, Sizes.MESSAGE_WIDTH);
		docker.alertFrame.setAvailable(false);
		docker.alertFrame.setInitIndex(100);
		docker.alertFrame.includedInExport = false;
	}

	/**
	 * Clamps the preferred width to at most MESSAGE_WIDTH, then to at least MESSAGE_WIDTH_MIN;
	 * because the minimum is applied last, it wins if it is the larger of the two.
	 */
	protected int calcMessageWidth(Dimension d) {
		// min of what it wants and what it should have
		int bounds = (int) Math.min(Sizes.MESSAGE_WIDTH, d.getWidth());
		// max of that and MINIMUM
		bounds = Math.max(bounds, Sizes.MESSAGE_WIDTH_MIN);
		return bounds;
	}

	/**
	 * Runs when a popup hides or a waited-on window closes. It reshows the last message only if it
	 * was shown under 1000 ms ago and the page is live. It skips this if the same message was
	 * already reshown under 2000 ms ago. The reshow clears lastMessageDate so the duplicate check
	 * in showAlert lets it through, and it passes secondChance so that popup's hiding cannot start
	 * another round.
	 */
	protected void checkForRedisplay() {
		if (lastMessageDate != null) {
			Log.config("Checking for redo on:" + lastMessage, "window.alert");
			if (System.currentTimeMillis() - lastMessageDate.getTime() < 1000 && Env.isPageLive()) {
				Log.config("Redo" + lastMessage, "window.alert");
				if (lastRedisplayed != null && lastRedisplayed.equals(lastMessage)
						&& System.currentTimeMillis() - lastRedisplayedDate.getTime() < 2000) {
					Log.config("Supressing redisplay because I think another case got it", "window.alert");
					return;
				}
				lastRedisplayed = lastMessage;
				lastRedisplayedDate = new Date();
				new LazyAction(100) {

					@Override
					public void run() {
						lastMessageDate = null;
						showAlert(lastMessage, lastMessageExpected, true);
					}

				};
			}
		}
	}

	private void createAlertPanel() {
		alertList = new JPanel();
		alertList.setBackground(Color.white);
		alertList.setLayout(new VerticalLayout(3));
		center(alertList);
	}

	/**
	 * Text starting with <HTML> in any case becomes a read-only HTML pane with width clamped and
	 * links handled; other text becomes a multiline label without wrapping. Pressing either one
	 * copies just this message.
	 */
	private JComponent createComponent(final String msg) {
		JComponent component;
		if (StringUtils.startsWithIgnoreCase(msg, "<HTML>")) {
			JXEditorPane pane = new JXEditorPane("text/html", msg) {
				@Override
				public Dimension getPreferredSize() {
					Dimension d = super.getPreferredSize();
					d.width = calcMessageWidth(d);
					return d;
				}
			};
			ColorService.makeTransparent(pane);
			// need to handle hyperlinks
			pane.addHyperlinkListener(new EyeHyperlinkListener());
			pane.setEditable(false);
			component = pane;
		} else {
			EyeMultilineLabel pane = new EyeMultilineLabel( msg);
			pane.setFocusable(true);
			pane.setLineWrap(false);
			component = pane;
		}
		component.setOpaque(false);
		MouseListener listen = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				copyToClipboard(msg);
			}
		};
		component.addMouseListener(listen);
		return component;
	}

	/**
	 * A bar with the copy and clear actions sits north, above the alert list built by
	 * createAlertPanel.
	 */
	private void createContent() {
		createAlertPanel();
		EyePanel panel = new EyePanel(new FlowLayout(FlowLayout.LEADING));
		LinkButton copyTrace = new LinkButton("copy to clipboard", () -> copyToClipboard());
		panel.add(copyTrace);

		EyeButton button = new EyeButton("clear all") {
			@Override
			public void actionPerformed(ActionEvent e) {
				clearAll();
			}
		};

		panel.add(button);
		button.setHorizontalTextPosition(SwingConstants.LEFT);
		button.setHorizontalAlignment(SwingConstants.LEFT);
		north(panel);
	}

	private void showAlert(final String message,boolean expected) {
		showAlert(message,expected, false);
	}

	/**
	 * The duplicate check compares the sized message. For example, the same text shown twice 400
	 * ms apart returns early on the second call, with no popup and no state change.
	 */
	private void showAlert(String msg,boolean expected, final boolean secondChance) {
		Log.config("entered show alert: " + msg + " second chance=" + secondChance + " last alert showing:"
				+ (lastAlert != null && lastAlert.isShowing()), "window.alert");
		assert SwingUtilities.isEventDispatchThread();
		final String message = Sizes.addSizesToHtml(msg);
		if (lastMessage != null && lastMessage.equals(message) && lastMessageDate != null
				&& System.currentTimeMillis() - lastMessageDate.getTime() < 1000) {
			return;
		}
		lastMessage = message;
		lastMessageDate = new Date();
		lastMessageExpected=expected;
		final JidePopup alert;
		// A popup that is still showing is reused, and a new MigPanel is added to its existing
		// content pane, so alerts stack vertically.
		if (lastAlert != null && lastAlert.isShowing()) {
			alert = lastAlert;
		} else {
			Log.config("Showing new popup", "window.alert");
			// For a secondChance popup, the hide hook returns before both checkForRedisplay and
			// the superclass notification.
			alert = new JidePopup() {
				@Override
				public void firePopupMenuWillBecomeInvisible() {
					Log.config("Popup hiding for " + message, "window.alert");
					if (secondChance)
						return;
					checkForRedisplay();
					super.firePopupMenuWillBecomeInvisible();

				}
			};

			alert.setContentPane(new EyePanel(new VerticalLayout()));
			alert.setResizable(true);
			alert.setMovable(true);
		}
		content = new MigPanel(new LC().fill().topToBottom().gridGap("0", "0").insets("0px 0px"));
		alert.getContentPane().add(content);
		final JComponent label = createComponent(message);
		ColorService.makeTransparent(label);
		EyePanel p = new EyePanel();
		label.setBorder(null);
		p.setBorder(Styles.alertBorder);
		p.setLayout(new BorderLayout());
		p.setUI(ColorService.alertUI.copy());
		
		content.add(p, new CC().wrap().alignX("center").spanX().flowX().growX().height("::400px"));

		// Alerts not marked expected get a support line; clicks go to EmailSupportListener, which
		// ignores the link's href.
		if (!expected ) {
			JEditorPane pane = new JEditorPane("text/html",
					"<i>please contact <a href='bogus'>support@vendor.example </a> for help");
			pane.addMouseListener(new EmailSupportListener());
			p.add(pane, BorderLayout.SOUTH);
		}

		// Clicking the label opens the href of the first anchor parsed by Jsoup in the browser;
		// any failure is logged as severe.
		if (message.contains("</a>")) {
			label.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent event) {
					try {
						Document doc = Jsoup.parse(message);
						Element url = doc.getElementsByTag("a").first();
						final String urlText = url.attr("href");
						BrowserUtil.launch(urlText);
					} catch (Throwable e) {
						Log.severe(e);
						return;
					}
				}
			});
		}
		label.setToolTipText("<HTML>Click outside to hide. <br>Click inside to copy message to clipboard. <br/> Don't worry, you can see it again in the  messages tab.");

		Border b = new PartialLineBorder(ColorService.alertBorder.darker(), 2, true);
		alert.setPopupBorder(b);
		alert.setBackground(ColorService.alertBorder);
		final JScrollPane scroller = SwingUtil.wrapWithScrollPane(label);
		p.add(scroller);

		// Focus settings are applied only to a newly created popup, not to a reused one.
		if (alert != lastAlert) {
			alert.setDefaultFocusComponent(null);
			alert.setReturnFocusToOwner(false);
			alert.setRequestFocusEnabled(false);
			alert.setFocusable(true);
		}
		alert.DISTANCE_TO_SCREEN_BORDER = Sizes.getFrameHeight(.5);

		// ensure that no other window is active. otherwise wait.
		Window activeWindow = S.getActiveWindow();

		// The main frame being active shows the popup there directly. Only a window whose class is
		// exactly JDialog, not a subclass, gets the popup at the main frame's position. Any other
		// window gets a listener that calls checkForRedisplay when it closes and removes itself
		// after the first close. An EyeDialog also shows the message as a banner, and other
		// windows get the popup over them at once.
		if (activeWindow == S.frame) {
			alert.showPopup(1, S.frame);
			Log.config("show alert: " + msg + " in main frame", "window.alert");
		} else {
			boolean divert=false;
			Log.config("Active window is "+activeWindow.getClass().getSimpleName(),"window.alert");
			if (activeWindow.getClass().equals(JDialog.class))
				divert=true;
			if (divert) {
				alert.showPopup(S.frame.getX(), S.frame.getY(), S.frame);
				Log.config("show alert: " + msg + " when divereted", "window.alert");
			}
			else {
				Log.config("waiting to show alert: " + msg + " after close", "window.alert");
				activeWindow.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosed(WindowEvent e) {
						Log.config("window closed, check for redisplay " + msg, "window.alert");
						checkForRedisplay();
						activeWindow.removeWindowListener(this);
					}
				});
				if (activeWindow instanceof EyeDialog) {
					EyeDialog dialog = (EyeDialog) activeWindow;
					Log.config("banner used " + msg + " in " + activeWindow.getName(), "window.alert");
					dialog.report(msg, dialog.buttonPanel);
				} else {
					Log.severe("How did we get her with "+activeWindow+" for "+msg);
					alert.showPopup(0, activeWindow);
				}
			}

		}

		// Scrolls the message back to its top once the scroller is actually on screen.
		new LazyAction() {

			@Override
			public void run() {
				if (scroller.isVisible() && scroller.isShowing()) {
					scroller.getViewport().setViewPosition(new java.awt.Point(0, 0));
				}
			}
		};
		// Stored even when display was deferred; the next call reuses it only if it is showing.
		lastAlert = alert;
	}

}
