package eye.client.service.stock;

import eye.page.stock.EyeRef;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;

/**
 * An auth service for pages run without a server: a fixed local user.
 */
public class MockEqClientAuthService extends EqClientAuthService {
	public static final String MOCK_USER = "mock";

	@Override
	public void update() {
	}

	@Override
	protected void init() {
		userName = MOCK_USER;
		password = MOCK_USER;
		userLabel = "Mock User";
		EyeRecord account = new EyeRecord();
		account.setName(MOCK_USER);
		account.setLabel(userLabel);
		myAccount = new EyeRef(account, EyeType.account);
	}
}
