/*
 * Lists the choice terms of a ChoiceSummaryVodel as link buttons, each labelled with the term's
 * handle, plus its formatted value when the term is a value term that has one. Clicking a link
 * moves focus to the term's TermView.
 */
package eye.swing.term.widget;

import eye.page.stock.ChoiceSummaryVodel;
import eye.swing.AbstractView;
import eye.swing.widget.LinkButton;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.util.List;

import javax.swing.JLabel;

import org.jdesktop.swingx.VerticalLayout;

/**
 * Lists the choices of a strategy (the terms whose value the server picks); clicking one shows it in its formula.
 */
public class ChoiceSummaryView extends AbstractView<ChoiceSummaryVodel> {

	@Override
	public void display() {
		setLayout(new VerticalLayout());
		refreshChoices();
	}

	public void refreshChoices() {
		// Each call rebuilds the list, so earlier links go first; an empty list leaves only the
		// "No choices" label.
		removeAll();
		List<TermVodel> choices = vodel.getChoiceTerms();
		if (choices.isEmpty()) {
			add(new JLabel("No choices"));
		}
		for (final TermVodel term : choices) {
			String text = term.getHandle();
			if (term instanceof ValueTermVodel && ((ValueTermVodel) term).getFormattedValue() != null) {
				text += ": " + ((ValueTermVodel) term).getFormattedValue();
			}
			add(new LinkButton(text, () -> {
				// The widget is checked at click time, so the link does nothing while the term has
				// no TermView.
				if (term.getWidget() instanceof TermView) {
					((TermView) term.getWidget()).requestFocus(true);
				}
			}));
		}
		refresh();
	}
}
