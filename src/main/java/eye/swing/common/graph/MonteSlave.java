/*
 * Shows the table Env holds under "monteTable" in this slave's dock, rendered through
 * SwingRenderingService. When that table is missing or has no rows, it shows a label instead.
 * update clears and refills the content each time it runs.
 */
package eye.swing.common.graph;

import eye.page.stock.BackChartView;
import eye.swing.SwingRenderingService;
import eye.swing.widget.EyeBorderPanel;
import eye.vodel.common.TableVodel;
import eye.vodel.page.Env;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Shows the monte carlo table of a backtest ("monteTable") in its own dock.
 */
public class MonteSlave extends TimeChartSlave {

	public MonteSlave(BackChartView view) {
		super(view, "Monte Carlo", "dice.png");
	}

	@Override
	protected String getSlaveToolTip() {
		return "<HTML>Monte Carlo runs of this backtest";
	}

	@Override
	protected void init() {
		content = new EyeBorderPanel();
		add(content);
	}

	@Override
	protected void update() {
		content.removeAll();
		TableVodel monte = (TableVodel) Env.get("monteTable");
		if (monte == null || monte.getRowCount() == 0) {
			content.add(new JLabel("No Monte Carlo results"));
		} else {
			JComponent table = SwingRenderingService.get().ensureWidget(monte);
			content.add(table);
		}
		content.refresh();
	}
}
