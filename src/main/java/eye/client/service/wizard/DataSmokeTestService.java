package eye.client.service.wizard;

import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.vodel.page.Env;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads every screener of the account from the server and checks each comes
 * back as a full record.
 */
public class DataSmokeTestService extends SmokeTestBase {

	/**
	 * Counted before loading, so the summary also includes screeners that failed.
	 */
	@Override
	protected String runTests() {
		int tried = 0;
		for (int row = 0; row < home.getRowCount(); row++) {
			if (!EyeType.pickFilter.name().equals(home.getValueAt(row, TYPE_COL))) {
				continue;
			}
			Object id = home.getValueAt(row, ID_COL);
			tried++;
			Map<String, String> args = new HashMap<>();
			args.put("id", String.valueOf(id));
			// Catching Throwable records any error as a failure and goes on with the next row.
			try {
				EyeRecord record = Env.getConnectionService().get("PickFilterControl/load", args);
				if (record.get("recordAccount") == null) {
					fail("record " + id + " came back without an account");
				}
			} catch (Throwable e) {
				fail("record " + id + ": " + e.getMessage());
			}
		}
		return "loaded " + tried + " screeners";
	}
}
