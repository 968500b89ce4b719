package eye.swing.strack;

import javax.swing.JTextField;

/**
 * The security of a stock pick (a SecVodel of type "StockPickSec"): shown as in {@link SecView}, with a box to
 * type another ticker.
 */
public class StockPickSecView extends SecView {
	private JTextField input;

	@Override
	public void display() {
		super.display();
		input = new JTextField(8);
		input.setToolTipText("Type a ticker and press enter");
		input.setEnabled(!vodel.isReadOnly());
		input.addActionListener(e -> {
			vodel.populate(input.getText());
			input.setText("");
		});
		add(input);
	}
}
