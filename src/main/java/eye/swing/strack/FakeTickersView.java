package eye.swing.strack;

import eye.swing.AbstractView;
import eye.vodel.Vodel;

import org.jdesktop.swingx.VerticalLayout;

/**
 * No vodel of type "FakeTickers" is made in this client, so this view is only registered; it draws the children
 * of its vodel one below the other.
 */
public class FakeTickersView extends AbstractView<Vodel> {

	@Override
	public void display() {
		setLayout(new VerticalLayout());
		for (int i = 0; i < vodel.getChildCount(); i++) {
			add(renderChild(i));
		}
	}
}
