package eye.swing.stock;

import eye.swing.S;
import eye.swing.menu.EyeMenu;

/**
 * A menu of a page of the user's account.
 */
public class HasAccountMenu extends EyeMenu {

	public HasAccountMenu(String label) {
		super(label);
	}

	public HasAccountView getPageView() {
		return (HasAccountView) S.root;
	}

}
