/*
 * Sets up the page's services before use: a new naming service replaces the current one, then the
 * mode flags pick the services, Swing rendering and colors with a UI or mock rendering without,
 * and the client connection with a server or a mock connection without.
 */
package eye.page;

import eye.client.connection.ClientConnectionService;
import eye.service.MockConnectionService;
import eye.service.ServiceUtil;
import eye.swing.ColorService;
import eye.swing.SwingRenderingService;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.MockRenderingService;
import eye.vodel.service.naming.NamingService;

public abstract class SwingPage extends PageVodel {

	
	@Override
	protected void conf(Env env, Mode mode) {
		ServiceUtil.replaceService(new NamingService(), false);
		if (mode.useUi) {
		env.ensureService(SwingRenderingService.class);
		env.ensureService(ColorService.class);
		} else {
			env.ensureService(MockRenderingService.class);
		}
		if (mode.useServer) {
			env.ensureService(ClientConnectionService.class);
		} else {
			env.ensureService(MockConnectionService.class);
		}
		
	}
}
