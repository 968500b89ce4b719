package eye.page.stock;

/**
 * Charts a single stock, started from the welcome panel.
 */
public class ResearchPage extends StockPickPage {

	/** when true the user cannot switch to another ticker */
	public boolean readOnlyTicker = true;

	public ResearchPage() {
		setName("ResearchPage");
	}

	@Override
	protected void createScaffold() {
		super.createScaffold();
		summary.sec.setReadOnly(readOnlyTicker);
	}
}
