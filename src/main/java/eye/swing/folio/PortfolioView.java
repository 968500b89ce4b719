package eye.swing.folio;

import eye.page.folio.PortfolioPage;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.pick.FilterView;

import java.util.Date;

/**
 * A portfolio: its overview, its positions (the results), its backtest and its trades.
 */
public class PortfolioView extends FilterView<PortfolioPage> {

	public EyeDock tradesDock;

	/** shows the portfolio as it was on the given date */
	@Override
	public void updateAsOf(Date date) {
		vodel.requestedEnd = date;
		updatePage(true);
	}

	@Override
	protected void doNullifyFields() {
		super.doNullifyFields();
		tradesDock = null;
	}

	@Override
	protected void doRenderBeforeData() {
		super.doRenderBeforeData();
		tradesDock = S.docker.north("Trades", "lib/images/trades.png");
	}

	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		tradesDock.setContentPane(renderChild(vodel.orders));
	}

}
