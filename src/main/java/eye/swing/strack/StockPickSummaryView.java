package eye.swing.strack;

import eye.page.stock.FilterPage;
import eye.page.stock.StrackPage;
import eye.page.stock.StrackSummaryVodel;
import eye.swing.EyeButton;
import eye.swing.S;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeTableModel;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;

/**
 * Summary of a stock pick or trading model: title, description, security and choices. When the page was opened
 * from a map of results, arrows step through the map's rows.
 */
public class StockPickSummaryView extends PageSummaryView<StrackSummaryVodel> {
	private int row = -1;
	private EyePanel nav;
	private JLabel position;

	@Override
	public void display() {
		super.display();
		add(ensureWidget(vodel.sec));
		add(ensureWidget(vodel.choices));
		nav = new EyePanel();
		nav.add(new EyeButton("<") {
			@Override
			public void actionPerformed(ActionEvent e) {
				navRow(row, -1);
			}
		});
		position = new JLabel();
		nav.add(position);
		nav.add(new EyeButton(">") {
			@Override
			public void actionPerformed(ActionEvent e) {
				navRow(row, 1);
			}
		});
		nav.setVisible(false);
		add(nav);
	}

	/**
	 * Shows the ticker of the row <code>row + step</code> of the results this page was opened from.
	 */
	public void navRow(int row, int step) {
		StrackPage page = (StrackPage) Env.getPage();
		FilterPage owner = page.owner;
		if (owner == null || owner.tickers == null || owner.tickers.getSource() == null) {
			return;
		}
		EyeTableModel rows = owner.tickers.getSource();
		if (rows.getRowCount() == 0) {
			return;
		}
		int target = Math.max(0, Math.min(rows.getRowCount() - 1, row + step));
		String tickerId = (String) rows.getValueAt(target, "TickerId");
		this.row = target;
		position.setText((target + 1) + " of " + rows.getRowCount());
		nav.setVisible(true);
		if (step != 0 || !tickerId.equals(page.getTicker())) {
			page.setTicker(tickerId);
			vodel.sec.setValue(tickerId, true);
			S.root.maybeUpdate();
		}
	}
}
