package eye.page.museum.vis;

import static eye.page.museum.vis.Ui.*;

import eye.swing.S;


import javax.swing.JDialog;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The account "test" trades with Interactive Brokers, whose gateway (the in-process paper one) the user starts. */
class BrokerageJobTest extends StandInJobs {
	@BeforeAll
	static void start() throws Exception {
		System.setProperty("ibpaper.port", "none"); // the gateway is not running yet
		server = Ui.start(dir, "test");
		logInToHome("test", "test");
	}

	@AfterAll
	static void clearGatewayPort() {
		System.clearProperty("ibpaper.port");
	}

	@Test
	void connectingToIbShowsHowToStartTheGatewayThenConnects() {
		clickMenu("Brokerage", "Connect to IB");
		JDialog help = await("the Connect to IB dialog", () -> dialog("Connect to IB"));
		System.clearProperty("ibpaper.port"); // started: it answers on the TWS paper port
		later(() -> button(help, "3. Connect to IB").doClick());
		await("the title", () -> S.frame.getTitle().contains("Connected to IB"));
	}

	/** the staff's Debug menu: Current code being tested (F2) searches the page's formula */
	@Test
	void theCurrentCodeDialogOpensAndSearches() {
		clickMenu("localhost-test Debug", "Current code being tested");
		answerDialog("Search", "Close", "Search");
		await("the search's answer", () -> find(dialog("Search"), JLabel.class,
				l -> "Can't find Close".equals(l.getText())));
		edt(() -> button(dialog("Search"), "Close").doClick());
	}
}
