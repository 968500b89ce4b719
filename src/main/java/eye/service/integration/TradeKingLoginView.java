package eye.service.integration;

import eye.page.stock.HoldingPage;
import eye.page.stock.LoginPage;
import eye.swing.AbstractView;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The login window of the TradeKing edition: the user's name and password,
 * then on to the home page.
 */
public class TradeKingLoginView extends AbstractView<LoginPage> {
	private JFrame frame;

	@Override
	public void display() {
		removeAll();
		setLayout(new GridLayout(0, 1, 4, 4));
		add(new JLabel("<HTML><h2>Log in with your TradeKing account</h2>"));
		if (vodel.loginException != null && vodel.loginException.getMessage() != null) {
			add(new JLabel("<HTML><font color=red>" + vodel.loginException.getMessage()));
		}
		JTextField user = new JTextField(20);
		JPasswordField password = new JPasswordField(20);
		add(new JLabel("User name"));
		add(user);
		add(new JLabel("Password"));
		add(password);
		JButton login = new JButton("Log in");
		login.addActionListener((ActionEvent e) -> {
			String name = user.getText().trim();
			String secret = new String(password.getPassword());
			frame.dispose();
			// not a PageWorker: killing the login page cancels (interrupts) its workers while this one is killing it
			new Thread(() -> HoldingPage.configureAccount(name, secret), "login").start();
		});
		add(login);
		frame = new JFrame("TradeKing Login");
		frame.setContentPane(this);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
}
