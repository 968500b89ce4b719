package eye.page.stock;

import eye.client.service.stock.EqClientAuthService;
import eye.transfer.EyeType;
import eye.vodel.page.Env;
import eye.vodel.term.PageSummaryVodel;

/**
 * The user's account settings.
 */
public class AccountPage extends HasAccountPage<PageSummaryVodel> {

	public AccountPage() {
		setName("AccountPage");
		dataPath = "Account";
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.account;
	}

	@Override
	protected void conf(Env env, Mode mode) {
		super.conf(env, mode);
		env.ensureService(AccountDataService.class);
	}

	@Override
	protected PageSummaryVodel createSummary() {
		return new PageSummaryVodel("summary");
	}

	/** the record of this page is the user's own account */
	@Override
	protected void loadData() {
		EqClientAuthService auth = EqClientAuthService.get();
		// Only when no id or data was given and an account is known; this must come before
		// super.loadData so it sees the id.
		if (getRecordId() == null && recordData == null && auth != null && auth.myAccount != null) {
			setRecordId(auth.myAccount.getRecordId());
		}
		super.loadData();
	}
}
