package eye.page.folio;

import eye.page.stock.FilterSummaryVodel;
import eye.page.stock.FilterPage;
import eye.page.stock.StockPickPage;
import eye.transfer.EyeType;
import eye.vodel.page.Env;

import java.util.Date;

/**
 * A portfolio of the trading simulator: its value over time, the map of its
 * positions and its trades. Professors may browse a student's portfolio.
 */
public class PortfolioPage extends FilterPage<FilterSummaryVodel> {

	/** when browsing another portfolio: its id and the period asked for */
	public Long requestedPort;
	public Date requestedStart;
	public Date requestedEnd;

	/** true when a professor browses a student's portfolio */
	public boolean professor;

	public OrderTableVodel orders;

	public PortfolioPage() {
		setName("PortfolioPage");
		dataPath = "Portfolio";
		setInitialDocks("Overview");
	}

	public PortfolioPage(String label) {
		this();
		setLabel(label);
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.portfolio;
	}

	@Override
	public StockPickPage prepareForStockPick() {
		StockPickPage stockPick = new StockPickPage();
		stockPick.setTicker(tickers.getSelectedTickerId());
		stockPick.browsing = true;
		return stockPick;
	}

	@Override
	protected void conf(Env env, Mode mode) {
		super.conf(env, mode);
		// The service must be ensured here, as loadData asks for it by get.
		env.ensureService(PortfolioDataService.class);
	}

	@Override
	protected void createScaffold() {
		super.createScaffold();
		// Runs after super so backtest exists; the ticker list is the backtest's position map.
		tickers = backtest.map;
		orders = add(new OrderTableVodel());
	}

	@Override
	protected FilterSummaryVodel createSummary() {
		// header must already exist when the summary is created.
		header.setLabel("Portfolio");
		return new FilterSummaryVodel("summary", null);
	}

	/** a portfolio is not loaded by id but through the portfolio service */
	@Override
	protected void loadData() {
		PortfolioDataService.get().load();
	}

	@Override
	public PortfolioPage newInstance(boolean copyCrumbs) {
		PortfolioPage out = (PortfolioPage) super.newInstance(copyCrumbs);
		out.setLabel(getLabel());
		// The browsing fields are copied so the new instance shows the same portfolio and period.
		out.requestedPort = requestedPort;
		out.requestedStart = requestedStart;
		out.requestedEnd = requestedEnd;
		out.professor = professor;
		return out;
	}
}
