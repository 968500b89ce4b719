/*
 * Shows a TickerListVodel as a row of ticker symbols under an optional label, with an "x" link
 * after each and a TickerField below when the list is editable. Adding or removing changes the
 * vodel and fires a value change; update rebuilds the row from the vodel's value on display and on
 * each refresh event.
 */
package eye.swing.stock;

import eye.page.stock.TickerListVodel;
import eye.service.stock.TickerService;
import eye.swing.AbstractView;
import eye.swing.Styles;
import eye.swing.common.TickerField;
import eye.swing.widget.LinkButton;
import eye.vodel.event.VodelRefreshEvent;

import java.awt.FlowLayout;

import javax.swing.JLabel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * A list of tickers: each can be removed, and a ticker field adds more.
 */
public class TickerListView extends AbstractView<TickerListVodel> implements VodelRefreshEvent.VodelRefreshHandler {

	private eye.swing.widget.EyePanel items;

	@Override
	public void display() {
		setLayout(new MigLayout(new LC().insets("0").wrapAfter(1).fillX()));
		if (vodel.getLabel() != null) {
			JLabel label = new JLabel(vodel.getLabel());
			label.setFont(Styles.Fonts.fieldLabel);
			add(label);
		}
		items = new eye.swing.widget.EyePanel(new FlowLayout(FlowLayout.LEFT));
		add(items, new CC().growX());
		if (!vodel.isReadOnly()) {
			TickerField field = new TickerField(vodel.inputLabel, false) {
				@Override
				public void addTicker(TickerService.Ticker ticker) {
					vodel.addValue(ticker);
					vodel.maybeFireValueChange(true);
				}
			};
			add(field);
		}
		// Runs after items is created, since update empties and refills it.
		update();
	}

	@Override
	public void onRefresh(VodelRefreshEvent e) {
		// A refresh arriving once the vodel is gone is ignored.
		if (vodel != null) {
			update();
		}
	}

	private void update() {
		items.removeAll();
		// An empty list shows emptyText, or "No tickers" when none is set.
		if (vodel.getValue().isEmpty()) {
			items.add(new JLabel(vodel.emptyText == null ? "No tickers" : vodel.emptyText));
		}
		for (final TickerService.Ticker ticker : vodel.getValue()) {
			items.add(new JLabel(ticker.getSymbol()));
			if (!vodel.isReadOnly()) {
				items.add(new LinkButton("x", () -> {
					vodel.removeValue(ticker);
					vodel.maybeFireValueChange(true);
				}));
			}
		}
		refresh();
	}

}
