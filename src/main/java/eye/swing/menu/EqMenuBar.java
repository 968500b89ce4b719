/*
 * Builds the menu bar. It adds a debug menu only for debugging accounts and tints the shared
 * menu-bar gradient colours by connection flavor. Painting fills the whole bar with that shared
 * gradient. doRenderWithData passes rendering on to each EyeMenu child.
 */
package eye.swing.menu;

import eye.client.service.stock.EqClientAuthService;
import eye.service.ConnectionService;
import eye.swing.ColorService;
import eye.swing.PageView;
import eye.vodel.page.Env;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JMenuBar;

/**
 * So that I can have a gradient
 *
 */
public class EqMenuBar extends JMenuBar {

	public EqMenuBar(final PageView pageView) {

		boolean showDebug = EqClientAuthService.get().isDebuggingAccount();
		if (showDebug) {
			EyeMenu debug = new DebugMenu(pageView);
			add(debug);
		}
		
		ConnectionService.Flavor flavor = Env.getConnectionService().getFlavor(); 
		// A null or prod flavor leaves the shared colours unchanged. Localhost gets green fading
		// brighter, and testing gets a fixed colour fading darker.
		if (flavor != null && flavor != ConnectionService.Flavor.prod){
			// check flavor
			switch (Env.getConnectionService().getFlavor()) { 
			case localhost:
				ColorService.Page.menuBarUI.setTopColor(ColorService.greenBackground);
				ColorService.Page.menuBarUI.setBottomColor(ColorService.greenBackground.brighter());
				break;
			case testing:
				Color color = Color.decode("#B3D2F7");
				ColorService.Page.menuBarUI.setTopColor(color);
				ColorService.Page.menuBarUI.setBottomColor(color.darker());
				break;
			default:
			}
		}
	}

	public void doRenderWithData() {
		for (int i = 0; i < this.getMenuCount(); i++) {
			// Only EyeMenu children are rendered; any other menus are skipped.
			if (this.getMenu(i) instanceof EyeMenu) {
				((EyeMenu) this.getMenu(i)).doRenderWithData();
			}
		}
	}

	/**
	 * Removes every menu, the debug menu included.
	 */
	public void kill() {
		this.removeAll();
	}

	
	public GradientPaint background;
	@Override
	protected void paintComponent(Graphics g) {

				
		// The superclass paints first, so the gradient fill below is drawn over the default
		// background.
		super.paintComponent(g);
		
		// The bar's current height goes to the shared UI object before its gradient is read for
		// the fill.
		ColorService.Page.menuBarUI.setHeight(this.getHeight());
		Graphics2D g2d = (Graphics2D) g;

		g2d.setPaint(ColorService.Page.menuBarUI.gradient);
		g2d.fillRect(0, 0, this.getWidth(), this.getHeight());
		
	}
	
}
