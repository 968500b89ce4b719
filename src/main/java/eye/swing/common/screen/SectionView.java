package eye.swing.common.screen;

import eye.swing.AbstractView;
import eye.swing.Styles;
import eye.util.swing.EyeTitledBorder;
import eye.vodel.Vodel;

import org.jdesktop.swingx.VerticalLayout;

/**
 * View for a vodel of type "Section". No such vodel exists in this client, so it draws the vodel's children
 * one under the other, titled with its label.
 */
public class SectionView extends AbstractView<Vodel> {

	@Override
	public void display() {
		setLayout(new VerticalLayout(Styles.varOffset / 4));
		if (vodel.getLabel() != null) {
			setBorder(new EyeTitledBorder(vodel.getLabel()));
		}
		for (int i = 0; i < vodel.getChildCount(); i++) {
			add(ensureWidget(vodel.getChild(i)));
		}
	}

}
