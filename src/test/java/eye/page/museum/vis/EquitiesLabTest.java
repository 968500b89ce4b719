package eye.page.museum.vis;

import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.page.stock.HoldingPage;
import eye.page.stock.LoginPage;
import eye.page.stock.PickFilterPage;
import eye.swing.S;
import eye.swing.stock.DataEditorView;
import eye.vodel.term.Ops;
import eye.vodel.term.TermVodel;
import eye.vodel.page.Env;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the program as its users do, against the stand-in server running in this JVM, and logs in through the
 * login screen. Only the account "demo" is marked paid, through the stand-in's test-only call.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EquitiesLabTest {
	@TempDir
	static Path dir;
	static StandInServer server;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("user.home", dir.resolve("home").toString());
		server = new StandInServer(0, dir.resolve("data").toFile());
		server.setSubscribed("demo", true);
		server.start();
		EquitiesLab.main(new String[] { "http://localhost:" + server.getPort() + "/" });
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@Test
	@Order(1)
	void unpaidAccountIsRefusedWithTheSubscriptionMessage() {
		logIn("student", "student");
		await("the subscription message", () -> Env.getPage() instanceof LoginPage
				&& labelContaining("You need a new subscription") != null);
	}

	@Test
	@Order(2)
	void wrongPasswordBringsBackTheLoginPageWithTheServersMessage() {
		logIn("demo", "wrong");
		await("the server's message", () -> Env.getPage() instanceof LoginPage
				&& labelContaining("user name or password is not correct") != null);
	}

	@Test
	@Order(3)
	void logsInAcceptsTheTermsAndShowsTheHomePageWithTheExplorer() {
		logIn("demo", "demo");
		AbstractButton yes = await("the terms dialog", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && "Accept Terms and Conditions?".equals(((JDialog) w).getTitle()))
					return find(w, AbstractButton.class, b -> "Yes".equals(b.getText()));
			return null;
		});
		onEdt(() -> {
			yes.doClick();
			return null;
		});
		await("the home page", () -> Env.getPage() instanceof HoldingPage && S.frame != null && S.frame.isShowing());
		JTree explorer = await("the Explorer listing the stand-in's Synopsis formula",
				() -> find(S.frame, JTree.class, tree -> contains(tree.getModel(), tree.getModel().getRoot(), "Synopsis")));
		assertTrue(explorer.isShowing());
	}

	@Test
	@Order(4)
	void aNewScreenShowsTheTickersTheServerFindsAndBacktests() {
		await("the home page", () -> Env.getPage() instanceof HoldingPage && S.root != null);
		onEdt(() -> {
			find(S.frame, AbstractButton.class, b -> "Create Stock Screener".equals(b.getText())).doClick();
			return null;
		});
		PickFilterPage page = await("the new screen", () -> Env.getPage() instanceof PickFilterPage && S.root != null
				? (PickFilterPage) Env.getPage() : null);
		onEdt(() -> {
			TermVodel lessThan = ((TermVodel) page.screenRoot.getChild(0)).callSetValue(Ops.LESS_THAN);
			lessThan.getChild(0).callSetValue("Close");
			lessThan.getChild(1).callSetValue(100_000);
			((DataEditorView) S.root).updatePage(true);
			return null;
		});
		await("the matching tickers", () -> page.tickers.getRowCount() > 0);

		onEdt(() -> {
			page.backtest.callBacktest();
			return null;
		});
		await("the backtest chart and positions", () -> page.backtest.chart.getRowCount() > 200
				&& page.backtest.map.getRowCount() > 0);
	}

	private static void logIn(String user, String password) {
		await("the login screen", () -> Env.getPage() instanceof LoginPage && S.frame != null
				&& find(S.frame, JPasswordField.class, f -> f.isShowing()) != null);
		onEdt(() -> {
			find(S.frame, JTextField.class, f -> !(f instanceof JPasswordField) && f.isShowing()).setText(user);
			find(S.frame, JPasswordField.class, f -> f.isShowing()).setText(password);
			find(S.frame, AbstractButton.class, b -> "Log in".equals(b.getText())).doClick();
			return null;
		});
	}

	private static JLabel labelContaining(String text) {
		return find(S.frame, JLabel.class, l -> l.isShowing() && l.getText() != null && l.getText().contains(text));
	}

	private static boolean contains(TreeModel model, Object node, String label) {
		if (String.valueOf(node).contains(label))
			return true;
		for (int i = 0; i < model.getChildCount(node); i++)
			if (contains(model, model.getChild(node, i), label))
				return true;
		return false;
	}

	private static <T extends Component> T find(Component c, Class<T> type, Predicate<T> test) {
		if (c == null)
			return null;
		if (type.isInstance(c) && test.test(type.cast(c)))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, test);
				if (found != null)
					return found;
			}
		return null;
	}

	private static <T> T onEdt(Supplier<T> s) {
		AtomicReference<T> result = new AtomicReference<>();
		try {
			SwingUtilities.invokeAndWait(() -> result.set(s.get()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return result.get();
	}

	/** waits up to a minute for the condition (a non-null, non-false answer), checked on the event thread */
	private static <T> T await(String what, Supplier<T> condition) {
		long end = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < end) {
			T answer = onEdt(condition);
			if (answer != null && !Boolean.FALSE.equals(answer))
				return answer;
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new AssertionError("Timed out waiting for " + what);
	}
}
