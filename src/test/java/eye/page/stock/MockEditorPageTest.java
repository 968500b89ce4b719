package eye.page.stock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;

import org.junit.jupiter.api.Test;

/** The caller API: a strategy built offline on a mock page, saved as YAML and read back */
class MockEditorPageTest {

	private static RootTermVodel addFilterRoot(MockEditorPage page) {
		page.runMock();
		RootTermVodel filter = new RootTermVodel("root", Ops.FILTER_ROOT.getLabel(), null, Ops.FILTER_ROOT);
		page.getStrategy().add(filter);
		return filter;
	}

	@Test
	void buildsAStrategyAndReturnsItsYamlWhichLoadsBackTheSame() {
		MockEditorPage page = new MockEditorPage();
		RootTermVodel filter = addFilterRoot(page);
		TermVodel lessThan = new TermVodel(Ops.LESS_THAN);
		filter.add(lessThan);
		lessThan.getChild(0).callSetValue("PE");
		lessThan.getChild(1).callSetValue(20);

		String yaml = page.getStrategyYaml();
		// A loose check; the exact round trip is asserted below.
		assertTrue(yaml.contains("filter-stocks") && yaml.contains("PE") && yaml.contains("20"), yaml);

		MockEditorPage second = new MockEditorPage();
		// Both pages get the same filter root, so populate fills the second tree from the YAML and
		// the two texts must match exactly.
		addFilterRoot(second);
		second.getStrategy().populate(yaml);
		assertEquals(yaml, second.getStrategyYaml());
	}
}
