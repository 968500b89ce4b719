package eye.swing.common;

import eye.swing.AbstractView;
import eye.swing.S;
import eye.swing.Styles;
import eye.vodel.common.DateRangeVodel;

import javax.swing.JLabel;

import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * View of a date range: its begin and end date boxes side by side.
 */
public class DateRangeView extends AbstractView<DateRangeVodel> {

	public DateBoxView low;
	public DateBoxView high;

	@Override
	public void display() {
		setLayout(new MigLayout(new LC().insets("0").gridGap("4", "0")));
		// compact: the range sits between the other parts of a map's or chart's header
		if (vodel.getLabel() != null) {
			JLabel label = new JLabel(vodel.getLabel());
			label.setFont(Styles.Fonts.small);
			add(label);
		}
		low = (DateBoxView) ensureWidget(vodel.low);
		high = (DateBoxView) ensureWidget(vodel.high);
		low.getDisplay().setFont(Styles.Fonts.small);
		high.getDisplay().setFont(Styles.Fonts.small);
		add(low);
		add(new JLabel("to"));
		add(high);
		low.next(high);
	}

	/** lets the user pick the range, starting with the begin date */
	public void showPopup() {
		S.setEditor(low.getDisplay());
	}

}
