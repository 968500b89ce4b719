package eye.swing.school;

import eye.swing.AbstractView;
import eye.vodel.Vodel;

import org.jdesktop.swingx.VerticalLayout;

/**
 * View for a vodel of type "HomeReq". No such vodel exists in this client, so it draws the vodel's children one
 * under the other.
 */
public class HomeReqView extends AbstractView<Vodel> {

	@Override
	public void display() {
		setLayout(new VerticalLayout());
		for (int i = 0; i < vodel.getChildCount(); i++) {
			add(ensureWidget(vodel.getChild(i)));
		}
	}

}
