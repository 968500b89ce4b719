package eye.swing.term.widget;

import eye.swing.widget.EyePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

/**
 * Holds one item (a button or a separator) of a term in the term container, painted in the term's color.
 */
public class ItemWrapper extends EyePanel {
	public final JComponent item;
	public final TermView view;

	public ItemWrapper(JComponent item, TermView view) {
		super(new BorderLayout());
		this.item = item;
		this.view = view;
		setOpaque(true);
		setBorder(new EmptyBorder(2, 1, 2, 1));
		add(item, BorderLayout.CENTER);
	}

	@Override
	public Color getBackground() {
		if (view != null && view.topColor != null) {
			return view.topColor;
		}
		return super.getBackground();
	}
}
