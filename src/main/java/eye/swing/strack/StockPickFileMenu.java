package eye.swing.strack;

import eye.swing.menu.EyeMenuItem;
import eye.swing.stock.EyeFileMenu;
import eye.transfer.EyeType;

import java.awt.event.ActionEvent;

/**
 * The file menu of a stock pick: a pick is not saved itself, but its rules can be saved as a trading model.
 */
public class StockPickFileMenu extends EyeFileMenu {

	public StockPickFileMenu(final StockPickView view) {
		super(view, EyeType.stockPick);
		new EyeMenuItem("Save as Trading Model", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				view.savePage();
			}
		};
	}
}
