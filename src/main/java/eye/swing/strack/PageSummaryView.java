/*
 * Shows a page summary as a vertical stack: the vodel's label box above its description, each
 * through ensureWidget.
 */
package eye.swing.strack;

import eye.swing.AbstractView;
import eye.vodel.term.PageSummaryVodel;

import org.jdesktop.swingx.VerticalLayout;

/**
 * The title and description of a page.
 */
public class PageSummaryView<V extends PageSummaryVodel> extends AbstractView<V> {

	@Override
	public void display() {
		setLayout(new VerticalLayout());
		add(ensureWidget(vodel.labelBox));
		add(ensureWidget(vodel.description));
	}
}
