package eye.page.museum.vis;

import eye.page.stock.HoldingPage;
import eye.page.stock.LoginPage;
import eye.service.ServiceUtil;
import eye.service.stock.TickerService;
import eye.swing.S;
import eye.swing.fx.FxWebView;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import standin.StandInServer;

/** Drives the running program as its user does: the event thread, its components, dialogs and menus. */
public final class Ui {
	private Ui() {
	}

	/** starts the stand-in server (the users marked paid) and the program against it, with a home under dir */
	public static StandInServer start(Path dir, String... paidUsers) throws Exception {
		// Set before main so the program's home, and what it writes there, lands under dir.
		System.setProperty("user.home", dir.resolve("home").toString());
		// 0 is passed as the port, so the addresses below are built from getPort() only after
		// start().
		StandInServer server = new StandInServer(0, dir.resolve("data").toFile());
		for (String user : paidUsers)
			server.setSubscribed(user, true);
		server.start();
		// Set before main, like user.home, so the wiki and the program's server address share the
		// one port.
		System.setProperty("eye.wiki", "http://localhost:" + server.getPort() + "/wiki/");
		EquitiesLab.main(new String[] { "http://localhost:" + server.getPort() + "/" });
		return server;
	}

	/** logs in through the login screen and waits for the home page, accepting the terms when asked */
	public static void logInToHome(String user, String password) {
		logIn(user, password);
		// Checked on every poll, so a terms dialog that shows up late is still answered.
		await("the home page", () -> {
			JDialog terms = dialog("Accept Terms and Conditions?");
			if (terms != null)
				button(terms, "Yes").doClick();
			return Env.getPage() instanceof HoldingPage && settled() && S.frame.isShowing();
		});
	}

	/**
	 * does the action on the event thread, then waits for a page of the type rendered in the window: a new one, or
	 * the same one restored (going home may restore the home page) once it has stayed a second
	 */
	public static <P extends PageVodel> P goTo(Class<P> type, Runnable action) {
		// Read on the event thread before the action, so a page the action replaces is told apart
		// from it.
		PageVodel before = onEdt(Env::getPage);
		edt(action);
		// An array so the lambda can change it; 0 means the current page is not yet seen settled.
		long[] sameSince = { 0 };
		return await("the page " + type.getSimpleName(), () -> {
			if (!type.isInstance(Env.getPage()) || !settled()) {
				sameSince[0] = 0;
				return null;
			}
			if (Env.getPage() != before)
				return type.cast(Env.getPage());
			// With a poll every 200 ms, a settled page must stay the same across more than 1000 ms
			// (about six polls). Any unsettled poll starts the count again.
			if (sameSince[0] == 0)
				sameSince[0] = System.currentTimeMillis();
			return System.currentTimeMillis() - sameSince[0] > 1000 ? type.cast(Env.getPage()) : null;
		});
	}

	/**
	 * true when the window shows the current page, rendered, with the tickers loaded (leaving a page before its
	 * services have started can leave them never started)
	 */
	public static boolean settled() {
		PageVodel page = Env.getPage(); // once: a login on another thread may change it meanwhile
		return S.root != null && page != null && S.root.vodel == page && page.isRendered()
				&& ServiceUtil.getServiceIfStarted(TickerService.class) != null
				&& ServiceUtil.getServiceIfStarted(TickerService.class).isReady();
	}

	public static void logIn(String user, String password) {
		await("the login screen", () -> Env.getPage() instanceof LoginPage && S.frame != null
				&& find(S.frame, JPasswordField.class, f -> f.isShowing()) != null);
		edt(() -> {
			// A JPasswordField is also a JTextField, so it is excluded to reach the user field.
			find(S.frame, JTextField.class, f -> !(f instanceof JPasswordField) && f.isShowing()).setText(user);
			find(S.frame, JPasswordField.class, f -> f.isShowing()).setText(password);
			button(S.frame, "Log in").doClick();
		});
	}

	/** clicks a menu item of the frame's menu bar (e.g. "File", "Save") once enabled, on the event thread, not waiting for it */
	public static void clickMenu(String menu, String item) {
		JMenuItem found = await(menu + " > " + item + " enabled", () -> {
			for (int i = 0; i < S.frame.getJMenuBar().getMenuCount(); i++) {
				JMenu m = S.frame.getJMenuBar().getMenu(i);
				// Texts are trimmed here, unlike in button(), which matches exactly.
				if (m != null && menu.equals(m.getText().trim())) {
					// opened as the user opens it, so that it enables its items
					m.setSelected(true);
					m.setSelected(false);
					for (Component c : m.getMenuComponents())
						if (c instanceof JMenuItem && item.equals(((JMenuItem) c).getText().trim()) && c.isEnabled())
							return (JMenuItem) c;
				}
			}
			return null;
		});
		// Not edt(): a modal dialog would keep doClick from returning until it closed, and onEdt
		// would fail after two minutes.
		later(found::doClick);
	}

	/** runs on the event thread without waiting (for a click that opens a modal dialog) */
	public static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	/** fills the first text field of the showing dialog (title starting so, with the button) and clicks the button */
	public static void answerDialog(String title, String text, String buttonText) {
		JDialog d = await("the dialog " + title + " with " + buttonText, () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && String.valueOf(((JDialog) w).getTitle()).startsWith(title)
						&& button(w, buttonText) != null)
					return (JDialog) w;
			return null;
		});
		edt(() -> {
			if (text != null)
				find(d, JTextField.class, f -> f.isShowing()).setText(text);
			button(d, buttonText).doClick();
		});
	}

	/** the showing dialog whose title starts so, or null */
	public static JDialog dialog(String title) {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && String.valueOf(((JDialog) w).getTitle()).startsWith(title))
				return (JDialog) w;
		return null;
	}

	public static AbstractButton button(Component in, String text) {
		// The first match in depth-first order; text must not be null.
		return find(in, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** true when the Explorer (the frame's tree) lists the label */
	public static boolean explorerLists(String label) {
		return find(S.frame, JTree.class, tree -> contains(tree.getModel(), tree.getModel().getRoot(), label)) != null;
	}

	private static boolean contains(TreeModel model, Object node, String label) {
		// Nodes match by a substring of their text. The search goes through the model, so
		// collapsed branches count too.
		if (String.valueOf(node).contains(label))
			return true;
		for (int i = 0; i < model.getChildCount(node); i++)
			if (contains(model, model.getChild(node, i), label))
				return true;
		return false;
	}

	public static <T extends Component> T find(Component c, Class<T> type, Predicate<T> test) {
		if (c == null)
			return null;
		// The component itself is tested before its children, and the first match wins.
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

	public static void edt(Runnable r) {
		onEdt(() -> {
			r.run();
			return null;
		});
	}

	/** runs on the event thread and returns the answer; fails with the event thread's stack if it is stuck */
	public static <T> T onEdt(Supplier<T> s) {
		FutureTask<T> task = new FutureTask<>(s::get);
		SwingUtilities.invokeLater(task);
		try {
			return task.get(2, TimeUnit.MINUTES);
		} catch (ExecutionException e) {
			throw new IllegalStateException(e.getCause());
		} catch (TimeoutException e) {
			StringBuilder stuck = new StringBuilder("The event thread is stuck:");
			// Only the event-queue threads are dumped, as the task waits there.
			Thread.getAllStackTraces().forEach((t, stack) -> {
				if (t.getName().startsWith("AWT-EventQueue"))
					for (StackTraceElement frame : stack)
						stuck.append("\n\tat ").append(frame);
			});
			throw new AssertionError(stuck.toString());
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** waits up to two minutes for the condition (a non-null, non-false answer), checked on the event thread */
	public static <T> T await(String what, Supplier<T> condition) {
		// Each check can itself wait up to two minutes in onEdt, so a wait can last longer than
		// 120 s.
		long end = System.currentTimeMillis() + 120_000;
		while (System.currentTimeMillis() < end) {
			T answer = onEdt(condition);
			// Boolean.FALSE means not yet; TRUE or any other object ends the wait and is returned.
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

	/** the showing component of the type in any window (a balloon's too), or null */
	public static <T extends Component> T shown(Class<T> type) {
		for (Window w : Window.getWindows()) {
			T found = find(w, type, Component::isShowing);
			if (found != null)
				return found;
		}
		return null;
	}

	/** asks the engine of a web view of the program, on JavaFX's thread (the page it shows, its title, text) */
	public static <T> T askWeb(FxWebView view, Function<WebEngine, T> question) {
		// The engine is used only on JavaFX's thread, and the scene's root is taken to be the
		// WebView.
		FutureTask<T> task = new FutureTask<>(() -> question.apply(((WebView) view.getScene().getRoot()).getEngine()));
		Platform.runLater(task);
		try {
			// Any failure, the timeout included, comes out as IllegalStateException.
			return task.get(1, TimeUnit.MINUTES);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** the text of a file, empty while there is none */
	public static String read(File f) {
		try {
			// A missing file reads as empty, so a test can poll until text appears.
			return f.exists() ? Files.readString(f.toPath()) : "";
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** a file of the stand-in server's data folder (records/<id>.yaml, notes/<user>/<ticker>, ...) */
	public static File data(Path dir, String path) {
		return dir.resolve("data").resolve(path).toFile();
	}
}
