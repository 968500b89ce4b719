package eye.page.museum.vis;

import static eye.page.museum.vis.Ui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.EyeConstants;
import eye.client.service.stock.HelpService;
import eye.page.stock.PickFilterPage;
import eye.swing.AlertPanel;
import eye.swing.HelpBrowser;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.common.graph.TimeChartModel;
import eye.swing.common.graph.TimeChartView;
import eye.util.EncryptUtil;
import eye.vodel.page.Env;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;

import javafx.scene.web.WebEngine;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A saved screen published (REST URL, report, chart lines, screenshot), and the window's housekeeping. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PublishJobsTest extends DemoJobs {

	@Test
	@Order(1)
	void aSavedScreenersRestUrlIsCopiedToTheClipboard() {
		// "Rest screen" is also expected in the report of the Order 3 test.
		PickFilterPage page = ScreenerJobsTest.newScreen();
		ScreenerJobsTest.save(page, "Rest screen");
		clickMenu("Publish", "Publish for Rest API");
		String url = await("the URL on the clipboard", () -> clipboard().contains("RestControl") ? clipboard() : null);
		// The URL points at the port of the server started for this class.
		assertTrue(url.startsWith("http://localhost:" + server.getPort() + "/RestControl/get?key="), url);
		// Takes the text after "key=" up to the next "&" or the end. "get?key=ab&screener=cd"
		// gives "ab".
		String key = url.replaceAll(".*key=([^&]*).*", "$1");
		// The key holds "user#password"; the screener parameter holds "recordId#pickFilter".
		assertEquals("demo#demo", EncryptUtil.decrype(key));
		assertEquals(page.getRecordId() + "#pickFilter", EncryptUtil.decrype(url.replaceAll(".*screener=([^&]*).*", "$1")));
	}

	@Test
	@Order(2)
	void theMessagesDockKeepsTheMessagesUntilClearAll() {
		// The messages from the Order 1 test are still there.
		AlertPanel messages = onEdt(() -> S.docker.alertPanel);
		// its Copy button, then Clear All
		await("the REST message among the messages", () -> {
			// Copies again on every poll until the REST message has arrived.
			messages.copyToClipboard();
			return clipboard().contains("pasted to your clipboard");
		});
		edt(() -> {
			messages.clearAll();
			messages.copyToClipboard();
		});
		assertEquals("", clipboard());
	}

	static String clipboard() {
		try {
			return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			// Any failure to read the clipboard, including no text on it, gives an empty string.
			return "";
		}
	}

	@Test
	@Order(3)
	void aBacktestedScreensReportIsWrittenFromTheServersTemplate() {
		// Works on the screen the Order 1 test saved, which is still the current page.
		PickFilterPage page = (PickFilterPage) onEdt(Env::getPage);
		edt(() -> page.backtest.callBacktest());
		await("the backtest", () -> page.backtest.chart.getRowCount() > 200);
		clickMenu("Publish", "Create Report");
		answerDialog("Input", null, "OK"); // the template's address: the server's plain one
		// The first report.html found anywhere under the folder is read; endsWith compares whole
		// file names.
		Path reports = Path.of(System.getProperty("user.home"), "MarketStudio", "backtest");
		String report = await("the report", () -> {
			try (Stream<Path> files = Files.walk(reports)) {
				return files.filter(f -> f.endsWith("report.html")).findFirst().map(f -> read(f.toFile())).orElse(null);
			} catch (Exception e) {
				return null;
			}
		});
		// No "${" left means every placeholder of the template was filled.
		assertTrue(report.contains("Rest screen") && !report.contains("${"), report);
	}

	@Test
	@Order(4)
	void hidingTheOtherLinesOfTheBacktestChartLeavesTheOneChosen() {
		PickFilterPage page = (PickFilterPage) onEdt(Env::getPage);
		TimeChartView view = (TimeChartView) page.backtest.chart.getWidget();
		edt(() -> S.docker.showFrame(view.getDock()));
		// The first line whose name contains "S&P".
		TimeChartModel benchmark = onEdt(() -> (TimeChartModel) view.chart.getModels().stream()
				.filter(m -> m instanceof TimeChartModel && m.getName().contains("S&P")).findFirst().get());
		// a press on the benchmark's name in the legend, then Hide Other Lines
		edt(() -> benchmark.legendLabel.dispatchEvent(new MouseEvent(benchmark.legendLabel, MouseEvent.MOUSE_PRESSED,
				System.currentTimeMillis(), 0, 1, 1, 1, false)));
		// The legend popup holds the Hide Other Lines button.
		AbstractButton hideOthers = await("the line's legend", () -> button(view.chart.tip, "Hide Other Lines"));
		edt(hideOthers::doClick);
		long lines = onEdt(() -> view.chart.getModels().stream().filter(m -> m instanceof TimeChartModel).count());
		// Every line but one is hidden, and the one kept is the benchmark.
		assertEquals(lines - 1, view.hidden.size());
		assertFalse(view.hidden.contains(benchmark));
	}

	@Test
	@Order(5)
	void aScreenshotOfThePageIsSavedAsAPicture() throws Exception {
		clickMenu("Publish", "Screenshot");
		Path shots = Path.of(EyeConstants.getPublicEqDir(), "Screenshots");
		File shot = await("the screenshot", () -> {
			try (Stream<Path> files = Files.walk(shots)) {
				File found = files.map(Path::toFile).filter(f -> f.getName().endsWith(".jpg")).findFirst().orElse(null);
				// A file counts only once ImageIO can read it, so a file still being written is
				// polled again.
				return found != null && ImageIO.read(found) != null ? found : null;
			} catch (Exception e) {
				return null;
			}
		});
		assertTrue(ImageIO.read(shot).getWidth() > 400);
	}

	@Test
	@Order(6)
	void clearCacheEmptiesTheDiskCache() {
		Path cache = Path.of(EyeConstants.getEqDir(), "cache");
		// The cache must hold files first, or the empty state below would prove nothing.
		assertTrue(filesIn(cache) > 0);
		clickMenu("Window", "Clear Cache");
		// Only regular files are counted, so folders that stay do not matter.
		await("the empty cache (its folders stay)", () -> filesIn(cache) == 0);
	}

	@Test
	@Order(7)
	void fontPlusScalesTheWindowUpAndFontResetBack() {
		float before = onEdt(() -> Sizes.scale(1f));
		clickMenu("Window", "Font +");
		// Font + adds .25, which is exact in binary: a scale of 1.0 becomes exactly 1.25, so ==
		// works.
		await("the larger scale", () -> Sizes.scale(1f) == before + .25f && settled());
		clickMenu("Window", "Font reset");
		await("the scale as it was", () -> Sizes.scale(1f) == before && settled());
	}

	@Test
	@Order(8)
	void f1ShowsTheActiveDocksHelpPageInTheProgram() {
		ScreenerJobsTest.newScreen(); // its results in: their arrival shows the Results dock
		String url = onEdt(() -> {
			S.docker.showFrame("Explorer");
			// The expected URL comes from the help key of the frame active after Explorer is
			// shown.
			return HelpService.get().getHelpUrl(S.docker.getActiveFrame().getHelpKey());
		});
		clickMenu("Window", "Help");
		HelpBrowser help = await("the help browser", () -> shown(HelpBrowser.class));
		await("the help page " + url,
				() -> askWeb(help, web -> url.equals(web.getLocation()) && web.getTitle() != null));
		assertEquals(Styles.HELP_CSS.toString(), askWeb(help, WebEngine::getUserStyleSheetLocation));
	}

	private static long filesIn(Path dir) {
		try (Stream<Path> files = Files.walk(dir)) {
			return files.filter(Files::isRegularFile).count();
		} catch (Exception e) {
			// A missing folder fails the test instead of counting as empty.
			throw new IllegalStateException(e);
		}
	}
}
