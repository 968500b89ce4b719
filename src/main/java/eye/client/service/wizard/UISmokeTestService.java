package eye.client.service.wizard;

import eye.page.stock.NavService;
import eye.transfer.EyeType;
import eye.vodel.service.RenderingService;

/**
 * Opens the first saved item of each kind in the account's home listing.
 */
public class UISmokeTestService extends SmokeTestBase {

	@Override
	protected String runTests() {
		int opened = 0;
		for (EyeType type : new EyeType[] { EyeType.pickFilter, EyeType.watchlist, EyeType.tradingModel }) {
			for (int row = 0; row < home.getRowCount(); row++) {
				if (type.name().equals(home.getValueAt(row, TYPE_COL))) {
					long id = ((Number) home.getValueAt(row, ID_COL)).longValue();
					RenderingService.get().runOnRenderingThread(() -> NavService.get().goForward(id), true);
					opened++;
					// Only the first item of each kind is opened, so at most three pages.
					break;
				}
			}
		}
		// Ends on the home page so the client is not left on the last item.
		RenderingService.get().runOnRenderingThread(() -> NavService.get().goHome(), true);
		return "opened " + opened + " pages";
	}
}
