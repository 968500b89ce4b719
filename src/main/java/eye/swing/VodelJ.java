/*
 * Builds the Swing component for a vodel from a view created by the rendering service, or, in the
 * fallback, stacks the vodel's rendered children vertically in a panel.
 */
package eye.swing;

import eye.vodel.Vodel;
import eye.vodel.page.Env;

import javax.swing.JPanel;

import org.jdesktop.swingx.VerticalLayout;

/**
 * Renders a vodel using a previously defined view.
 */
public class VodelJ extends SwingRenderer<Vodel, JPanel> {
	@Override
	protected void createWidget() {
		SwingRenderingService service = (SwingRenderingService) Env.getRenderingService();

		Object instance = service.views.create(vodel);
		AbstractView view = (AbstractView) instance;
		view.init(vodel);
		// Only a live vodel gets the view as its component and has handlers attached; otherwise
		// this method leaves component unchanged.
		if (vodel.isLive()) {
			component = view;
			addHandlersToVodel(instance, vodel);
		}
	}

	protected void fallbackCreateWidget() {
		JPanel p = new JPanel();

		p.setLayout(new VerticalLayout());

		for (int i = 0; i < vodel.getChildCount(); i++) {
			p.add(renderChild(i));
		}
		component = p;
	}
}
