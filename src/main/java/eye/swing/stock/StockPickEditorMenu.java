/*
 * Adds two items to a stock-pick view's editor menu that apply the best or worst choices to the
 * trading model and report the returned description as HTML. menuSelected enables both items only
 * when the current page has a choice.
 */
package eye.swing.stock;

import eye.page.stock.StockPickPage;
import eye.swing.menu.EyeMenuItem;
import eye.swing.strack.StockPickView;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;

import javax.swing.event.MenuEvent;

@SuppressWarnings("serial")
public class StockPickEditorMenu extends EditorMenu {

	EyeMenuItem applyBest;
	EyeMenuItem applyWorst;

	public StockPickEditorMenu(final StockPickView pageView) {
		super(pageView);
		addSeparator();
		applyBest = new EyeMenuItem("Apply Best Choices", this) {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Argument 0 selects the best choices and 1 the worst; the returned description is
				// wrapped in an HTML heading.
				String desc = pageView.applyChoices(0);
				desc = "<HTML> <h4> We applied the best choices to your trading model. <hr/> </h4>"+desc+"</HTML>"; 
				Env.getRenderingService()
				.report(desc);
			}
		};
		applyBest.setMnemonic('b');
		applyWorst = new EyeMenuItem("Apply Worst Choices", this) {

			@Override
			public void actionPerformed(ActionEvent e) {
				String desc=pageView.applyChoices(1);
				desc = "<HTML> <h4> We applied the worst choices to your trading model. <hr/> </h4>" +desc + "</HTML>"; 
				Env.getRenderingService()
						.report(desc );
				
			}
		};
		applyWorst.setMnemonic('w');
	}

	@Override
	public void menuSelected(MenuEvent e) {
		super.menuSelected(e);
		// The cast assumes the current page is a StockPickPage; any other page throws
		// ClassCastException.
		StockPickPage page = (StockPickPage) Env.getPage();
		applyBest.setEnabled(page.hasChoice);
		applyWorst.setEnabled(page.hasChoice);
	}
}
