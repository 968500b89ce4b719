package eye.page.museum.vis;

import static eye.page.museum.vis.Ui.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.page.stock.HoldingPage;
import eye.page.stock.LoginPage;
import eye.page.stock.PickFilterPage;
import eye.swing.S;
import eye.swing.stock.DataEditorView;
import eye.util.logging.Log;
import eye.util.logging.LogConfig;
import eye.vodel.term.Ops;
import eye.vodel.term.TermVodel;
import eye.vodel.page.Env;

import java.io.File;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Starts the program as its users do, against the stand-in server running in this JVM, and logs in through the
 * login screen. Only the account "demo" is marked paid, through the stand-in's test-only call.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EquitiesLabTest extends StandInJobs {
	@BeforeAll
	static void start() throws Exception {
		server = Ui.start(dir, "demo");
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
		Log.setLevel("server", Level.CONFIG); // each request logged, its password hidden
		logIn("demo", "demo");
		AbstractButton yes = await("the terms dialog", () -> {
			JDialog terms = dialog("Accept Terms and Conditions?");
			return terms == null ? null : button(terms, "Yes");
		});
		edt(yes::doClick);
		await("the home page", () -> Env.getPage() instanceof HoldingPage && S.frame != null && S.frame.isShowing());
		await("the Explorer listing the stand-in's Synopsis formula", () -> explorerLists("Synopsis"));
		Log.setLevel("server", Level.INFO);
		String log = read(new File(LogConfig.loggingFileName));
		assertTrue(log.contains("Request:"));
		assertFalse(Pattern.compile("password=(?!\\*\\*\\*)").matcher(log).find(), "a password in the log");
	}

	@Test
	@Order(4)
	void aNewScreenShowsTheTickersTheServerFindsAndBacktests() {
		await("the home page", () -> Env.getPage() instanceof HoldingPage && settled());
		PickFilterPage page = goTo(PickFilterPage.class, () -> button(S.frame, "Create Stock Screener").doClick());
		edt(() -> {
			TermVodel lessThan = ((TermVodel) page.screenRoot.getChild(0)).callSetValue(Ops.LESS_THAN);
			lessThan.getChild(0).callSetValue("Close");
			lessThan.getChild(1).callSetValue(100_000);
			((DataEditorView) S.root).updatePage(true);
		});
		await("the matching tickers", () -> page.tickers.getRowCount() > 0);

		edt(() -> page.backtest.callBacktest());
		await("the backtest chart and positions", () -> page.backtest.chart.getRowCount() > 200
				&& page.backtest.map.getRowCount() > 0);
	}

	private static JLabel labelContaining(String text) {
		return find(S.frame, JLabel.class, l -> l.isShowing() && l.getText() != null && l.getText().contains(text));
	}
}
