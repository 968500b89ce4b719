package eye.swing.common.screen.controltree;

import eye.swing.AbstractView;
import eye.vodel.Vodel;

import org.jdesktop.swingx.VerticalLayout;

/**
 * View for a vodel of type "TableReportCompare". No vodel of that type exists in this client, so it draws the vodel's
 * children one under the other.
 */
public class TableReportCompareView extends AbstractView<Vodel> {

	@Override
	public void display() {
		setLayout(new VerticalLayout());
		for (int i = 0; i < vodel.getChildCount(); i++) {
			add(ensureWidget(vodel.getChild(i)));
		}
	}

}
