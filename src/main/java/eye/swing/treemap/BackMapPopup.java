package eye.swing.treemap;

import eye.swing.Sizes;
import eye.swing.pick.TickerMapPopup;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.VerticalLayout;

/**
 * The popup for a position held in a backtest: how the trade did against the benchmark, and a button to chart
 * the stock.
 */
public class BackMapPopup extends TickerMapPopup<BackMapView> {

	public BackMapPopup(BackMapView view) {
		super(view);
	}

	/** charts the stock over the trade */
	@Override
	public boolean run() {
		setVisible(false);
		view.gotoPick();
		return true;
	}

	@Override
	protected void addButtons(MigPanel buttons) {
		createViewGraphButton(buttons);
	}

	/** the clicked position's trade (the results map's selected row is not a position) */
	@Override
	protected JComponent createPopupTable() {
		StringBuilder buff = new StringBuilder(Sizes.getHTMLHeader(Sizes.scale(500)));
		view.createInfoTable(view.getVodel().getValue(), buff);
		moreInfo = new EyePanel(new VerticalLayout());
		moreInfo.add(new JLabel(buff.toString(), SwingConstants.CENTER));
		return moreInfo;
	}
}
