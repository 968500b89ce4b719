package eye.swing.stock;

import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.page.stock.NavTreeVodel;
import eye.swing.common.screen.controltree.LoadTreeView;
import eye.vodel.page.Env;

/**
 * The Explorer: the user's saved work; firing an item opens it.
 */
public class NavTreeView extends LoadTreeView<NavTreeVodel> {

	@Override
	protected void onLoad(final LoadTreeVodel.LoadNode node) {
		Env.getPage().canLeavePage(() -> NavService.get().goForward(node));
	}

}
