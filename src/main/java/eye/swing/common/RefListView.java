/*
 * Lists the vodel's references as links, one per row, each going forward to its record. The whole
 * content is rebuilt from the vodel when it is displayed and on every refresh event.
 */
package eye.swing.common;

import eye.page.stock.EyeRef;
import eye.page.stock.NavService;
import eye.page.stock.RefListVodel;
import eye.swing.AbstractView;
import eye.swing.Styles;
import eye.swing.widget.LinkButton;
import eye.vodel.event.VodelRefreshEvent;

import javax.swing.JLabel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * View of a list of record references: each one a link that opens the record.
 */
public class RefListView extends AbstractView<RefListVodel> implements VodelRefreshEvent.VodelRefreshHandler {

	@Override
	public void display() {
		setLayout(new MigLayout(new LC().insets("0").wrapAfter(1)));
		update();
	}

	@Override
	public void onRefresh(VodelRefreshEvent e) {
		if (vodel != null) {
			update();
		}
	}

	private void update() {
		// Clearing first keeps a refresh from stacking a second copy of the label and links.
		removeAll();
		if (vodel.getLabel() != null) {
			JLabel label = new JLabel(vodel.getLabel());
			label.setFont(Styles.Fonts.fieldLabel);
			add(label);
		}
		// An empty list shows the vodel's emptyText, or "None" when no text is set; an empty list
		// yields no links.
		if (vodel.getValue().isEmpty()) {
			add(new JLabel(vodel.emptyText == null ? "None" : vodel.emptyText));
		}
		for (final EyeRef ref : vodel.getValue()) {
			add(new LinkButton(ref.getLabel(), () -> NavService.get().goForward(ref)), new CC());
		}
		refresh();
	}

}
