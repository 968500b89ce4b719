/*
 * Rebuilds a left-aligned row of crumbs from the vodel's children on display and on each refresh
 * event: a child with a target becomes a link button, one without a target becomes a plain label,
 * each is followed by ">", and the current page's label closes the row.
 */
package eye.swing.common.screen;

import eye.swing.AbstractView;
import eye.swing.Styles;
import eye.swing.widget.LinkButton;
import eye.vodel.common.screen.BreadCrumbsVodel;
import eye.vodel.common.screen.PageLinkVodel;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;

import java.awt.FlowLayout;

import javax.swing.JLabel;

/**
 * The bread crumbs of the page: a link back to each page the user came through, then the current page.
 */
public class BreadCrumbsView extends AbstractView<BreadCrumbsVodel> implements VodelRefreshEvent.VodelRefreshHandler {

	@Override
	public void display() {
		setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));
		update();
	}

	@Override
	public void onRefresh(VodelRefreshEvent e) {
		// update reads the vodel's children with no null check, so refreshes are skipped until a
		// vodel is set.
		if (vodel != null) {
			update();
		}
	}

	private void update() {
		removeAll();
		for (int i = 0; i < vodel.getChildCount(); i++) {
			final PageLinkVodel link = vodel.getChild(i);
			String label = link.getLabel() == null ? link.getName() : link.getLabel();
			if (link.target != null) {
				// The jump back is handed to canLeavePage as a callback, so the page decides
				// whether leaving goes ahead.
				LinkButton button = new LinkButton(label, () -> Env.getPage().canLeavePage(() -> vodel.goBackTo(link.target)));
				button.setFont(Styles.Fonts.fieldLabel);
				add(button);
			} else {
				add(new JLabel(label));
			}
			add(new JLabel(">"));
		}
		// With no current page the last crumb is an empty label.
		JLabel current = new JLabel(Env.getPage() == null ? "" : Env.getPage().getSimpleLabel());
		current.setFont(Styles.Fonts.fieldLabel);
		add(current);
		refresh();
	}

}
