package eye.page.museum.vis;

import static eye.page.museum.vis.Ui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eye.page.stock.HoldingPage;
import eye.page.stock.NavService;
import eye.page.stock.ResearchPage;
import eye.service.stock.TickerService;
import eye.swing.S;
import eye.swing.common.TickerField;
import eye.swing.stock.DataEditorView;
import eye.transfer.EyeData;
import eye.transfer.EyeTable;
import eye.vodel.term.Ops;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A trading model with a choice, charted for an institutional member (marked so by the stand-in's test-only call). */
class ChoiceJobTest extends StandInJobs {
	@BeforeAll
	static void start() throws Exception {
		// Only "demo" is created, and it is marked institutional before the login, so the whole
		// session runs as an institutional member.
		server = Ui.start(dir, "demo");
		server.setInstitutional("demo", true);
		Ui.logInToHome("demo", "demo");
	}

	/** the growth of a line of the chart over its dates (the product of its daily growth factors) */
	static double growth(EyeTable chart, String line) {
		// Starts at 1, so a chart with no rows gives 1. Factors 1.02 and 0.95, for example, give
		// 0.969.
		double growth = 1;
		for (int row = 0; row < chart.getRowCount(); row++)
			growth *= ((Number) chart.getValueAt(row, line)).doubleValue();
		return growth;
	}

	@Test
	void applyBestChoicesFillsTheRuleWithTheBestValue() {
		goTo(HoldingPage.class, () -> NavService.get().goHome());
		// Chart Stock in the Welcome dock
		TickerField field = await("the Welcome dock", () -> {
			S.docker.showFrame("Overview");
			return find(S.frame, TickerField.class, f -> f.isShowing());
		});
		ResearchPage pick = goTo(ResearchPage.class, () -> field.addTicker(TickerService.get().guessTicker("MSFT")));
		// buy when the close is above a choice from 100 to 400 step 100
		edt(() -> {
			// callSetValue returns the new term, and its children are then filled in place: the
			// left side, then the right side.
			TermVodel buy = ((TermVodel) pick.buyInto.getChild(0)).callSetValue(Ops.GREATER_THAN);
			buy.getChild(0).callSetValue("Close");
			// The range's children are its start, end and step, in that order.
			TermVodel choice = buy.getChild(1).callSetValue(Ops.RANGE);
			choice.getChild(0).callSetValue(100);
			choice.getChild(1).callSetValue(400);
			choice.getChild(2).callSetValue(100);
			((DataEditorView<?>) S.root).updatePage(true);
		});
		// Gives null until a table with the "Best choices" column arrives, so the await keeps
		// waiting.
		EyeTable chart = await("the lines of the best and the worst choices", () -> pick.viewGraph.getTable() != null
				&& pick.viewGraph.getTable().getColumnNames().contains("Best choices") ? pick.viewGraph.getTable() : null);
		// Read before Apply Best Choices replaces the range, so it can be compared after the apply
		// and again after Undo.
		Object best = ((EyeData) ((List<?>) chart.get("columnDecisions")).get(0)).getEntries().iterator().next()
				.getValue();
		double bestGrowth = growth(chart, "Best choices");

		clickMenu("Edit", "Apply Best Choices");
		await("the best value in the rule", () -> pick.buyInto.getChild(0).getChild(1) instanceof ValueTermVodel
				&& best.equals(pick.buyInto.getChild(0).getChild(1).getValue()));
		// the chart follows: the model with that value earns what its best choice did
		edt(() -> ((DataEditorView<?>) S.root).updatePage(true));
		EyeTable model = await("the model's line", () -> pick.viewGraph.getTable() != null
				&& pick.viewGraph.getTable().getColumnNames().contains("Trading Model") ? pick.viewGraph.getTable() : null);
		// The tolerance absorbs rounding in the two products.
		assertEquals(bestGrowth, growth(model, "Trading Model"), 1e-9);

		// Undo brings the choice back, and the best choice can be applied again
		clickMenu("Edit", "Undo");
		// The rule no longer holds a plain value, so the range is back.
		await("the choice in the rule", () -> !(pick.buyInto.getChild(0).getChild(1) instanceof ValueTermVodel));
		// The page is updated again so the best-choices line is recomputed before the second
		// apply.
		edt(() -> ((DataEditorView<?>) S.root).updatePage(true));
		await("the lines of the choices again", () -> pick.viewGraph.getTable() != null
				&& pick.viewGraph.getTable().getColumnNames().contains("Best choices"));
		clickMenu("Edit", "Apply Best Choices");
		await("the best value in the rule again", () -> pick.buyInto.getChild(0).getChild(1) instanceof ValueTermVodel
				&& best.equals(pick.buyInto.getChild(0).getChild(1).getValue()));
	}
}
