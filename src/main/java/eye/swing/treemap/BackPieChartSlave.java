package eye.swing.treemap;

import eye.page.stock.FilterPage;

/**
 * Pies of the positions a backtest held. Past trades have no tear sheet, so no tear sheet button is shown.
 */
public class BackPieChartSlave extends PieChartSlave {

	public BackPieChartSlave(BackMapView view, String label) {
		super(view, label);
	}

	@Override
	protected boolean configureTearSheet(FilterPage page) {
		return true;
	}

	@Override
	protected void stealTearSheet() {
		// the backtest's pies never show the tear sheet button
	}
}
