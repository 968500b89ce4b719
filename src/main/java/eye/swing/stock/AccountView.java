package eye.swing.stock;

import eye.page.stock.AccountPage;
import eye.swing.EyeDock;
import eye.swing.S;

/**
 * The account settings: the fields of the user's account in the overview dock.
 */
public class AccountView extends HasAccountView<AccountPage> {

	public EyeDock overviewDock;

	@Override
	protected void doNullifyFields() {
		super.doNullifyFields();
		overviewDock = null;
	}

	@Override
	protected void doRenderBeforeData() {
		overviewDock = S.docker.north("Overview", "lib/images/account.png");
	}

	@Override
	protected void doRenderWithData() {
		overviewDock.setContentPane(createOverview());
	}

}
