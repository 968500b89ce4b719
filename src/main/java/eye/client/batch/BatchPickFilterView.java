package eye.client.batch;

import eye.swing.AbstractView;
import eye.vodel.Vodel;

import java.awt.GridLayout;

import javax.swing.JLabel;

/**
 * The plain view of a screener run in batch: its title over its parts.
 */
public class BatchPickFilterView extends AbstractView<Vodel> {

	@Override
	public void display() {
		removeAll();
		setLayout(new GridLayout(0, 1));
		add(new JLabel(vodel.getLabel()));
		for (int i = 0; i < vodel.getChildCount(); i++) {
			add(renderChild(i));
		}
		revalidate();
	}
}
