/*
 * Builds the login form before the page data arrives, prefilling the user name the auth service
 * already knows and showing the message of the last failed login, then docks the form at the top
 * of the page. Enter in the name field moves focus to the password. Enter in the password field,
 * or a click on the button, calls callLogin, which checks that both fields are filled. It then
 * disables the button and hands the credentials to HoldingPage.configureAccount on a thread of its
 * own.
 */
package eye.swing;

import eye.page.stock.HoldingPage;
import eye.page.stock.LoginPage;
import eye.service.AuthService;
import eye.swing.widget.MigPanel;
import eye.util.StringUtil;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

/**
 * The login screen: user name and password, with the reason the last login failed. Logging in goes on to the
 * home page.
 */
public class LoginView extends PageView<LoginPage> {

	public EyeDock loginDock;
	private JTextField user;
	private JPasswordField password;
	private JLabel message;
	private EyeButton login;

	@Override
	protected void doNullifyFields() {
		super.doNullifyFields();
		// Only the dock is cleared here, on top of what the superclass clears.
		loginDock = null;
	}

	@Override
	protected void doRenderBeforeData() {
		MigPanel form = new MigPanel(new LC().insetsAll("30").wrapAfter(2).gridGap("10", "10"));
		JLabel title = new JLabel("Log in to Equities Lab");
		title.setFont(Styles.Fonts.h3);
		form.add(title, new CC().spanX().wrap());
		message = new JLabel();
		message.setForeground(ColorService.redText);
		// The message text is set only for an exception with a non-empty message, wrapped in HTML
		// to a width of 280 before scaling.
		if (vodel.loginException != null && !StringUtil.isEmpty(vodel.loginException.getMessage())) {
			message.setText(Sizes.wrapInHtml(280, vodel.loginException.getMessage()));
		}
		form.add(message, new CC().spanX().wrap());
		user = new JTextField(24);
		AuthService auth = AuthService.get();
		// There may be no auth service, or no user name yet; the field then starts empty.
		if (auth != null && auth.getUserName() != null) {
			user.setText(auth.getUserName());
		}
		password = new JPasswordField(24);
		form.add(new JLabel("User name"));
		form.add(user);
		form.add(new JLabel("Password"));
		form.add(password);
		login = new EyeButton("Log in") {
			@Override
			public void actionPerformed(ActionEvent e) {
				callLogin();
			}
		};
		login.asRaised();
		login.setFocusable(true);
		form.add(login, new CC().skip().alignX("right"));
		user.addActionListener(e -> password.requestFocus());
		password.addActionListener(e -> callLogin());

		loginDock = S.docker.north("Login", null, form);
		// The name field gets the focus when it is empty; when it is prefilled, the focus goes
		// straight to the password.
		loginDock.defaultFocus = () -> StringUtil.isEmpty(user.getText()) ? user : password;
	}

	@Override
	protected void doRenderWithData() {
		setTitle("Login");
	}

	private void callLogin() {
		final String name = user.getText().trim();
		final String secret = new String(password.getPassword());
		// The name is trimmed but the password is not. If either is empty, only the prompt is
		// shown, no thread starts and the button stays enabled.
		if (name.isEmpty() || secret.isEmpty()) {
			message.setText("Please enter your user name and password");
			return;
		}
		// Disabling the button keeps a second click from starting another login thread while one
		// runs.
		login.setEnabled(false);
		message.setText("Logging in...");
		// not a PageWorker: killing the login page cancels (interrupts) its workers while this one is killing it
		new Thread(() -> HoldingPage.configureAccount(name, secret), "login").start();
	}

}
