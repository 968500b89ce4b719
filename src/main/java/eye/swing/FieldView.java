package eye.swing;

import eye.vodel.FieldVodel;
import eye.vodel.event.VodelRefreshEvent;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * The view of a field vodel: its label, a display of its value (clicked to edit it) and its instructions.
 */
public abstract class FieldView<V extends FieldVodel> extends AbstractView<V> implements VodelRefreshEvent.VodelRefreshHandler {

	public JLabel label;
	protected JLabel instructions;
	protected JLabelDisplay displayLabel;
	private FieldEditor editor;
	private JComponent next;
	private FieldView<?> previous;

	@Override
	public void display() {
		// hideMode 3 lets invisible components take no space, so hidden instructions leave no gap.
		setLayout(new MigLayout(new LC().insets("0").gridGap("4", "0").fillX().hideMode(3)));
		label = new JLabel(vodel.getLabel());
		label.setFont(Styles.Fonts.fieldLabel);
		displayLabel = new JLabelDisplay(this);
		displayLabel.setFont(Styles.Fonts.input);
		label.setLabelFor(displayLabel);
		// clicking the label edits its display, as clicking the display does (see ViewEditor.checkLeftClick)
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				displayLabel.edit();
			}
		});
		instructions = new JLabel();
		instructions.setFont(Styles.Fonts.instructions);
		// North puts the label above the display, None leaves it out, and anything else puts it to
		// the left on the same row.
		switch (vodel.labelPos) {
		case North:
			add(label, new CC().wrap());
			add(getDisplay(), new CC().growX().wrap());
			break;
		case None:
			add(getDisplay(), new CC().growX().wrap());
			break;
		default:
			add(label);
			add(getDisplay(), new CC().growX().wrap());
		}
		add(instructions, new CC().spanX().wrap());
		updateDisplay();
		updateInstructions();
	}

	/** the component showing the value */
	public JComponent getDisplay() {
		return displayLabel;
	}

	public FieldEditor getEditor() {
		// Created on first use and then kept for the life of the view.
		if (editor == null) {
			editor = createEditor();
		}
		return editor;
	}

	/** the field to go to after this one; returned, for chaining */
	public FieldView next(FieldView nextField) {
		this.next = nextField;
		// Linked both ways so goNext can step back from the next field to this one.
		nextField.previous = this;
		return nextField;
	}

	/** the component to go to after this one; returned, for chaining */
	public JComponent next(JComponent nextComponent) {
		// A FieldView passed as a component goes through the field overload so its previous link
		// is set too.
		if (nextComponent instanceof FieldView) {
			return next((FieldView) nextComponent);
		}
		this.next = nextComponent;
		return nextComponent;
	}

	@Override
	public void onRefresh(VodelRefreshEvent e) {
		if (vodel == null) {
			return;
		}
		if ("instructions".equals(e.propName)) {
			updateInstructions();
		} else if ("label".equals(e.propName)) {
			label.setText(vodel.getLabel());
		} else {
			updateDisplay();
		}
	}

	/** shows the vodel's value (or its default content) */
	public void updateDisplay() {
		if (displayLabel == null || vodel == null) {
			return;
		}
		String text = vodel.formatValue();
		// Empty text shows one space so the display keeps its height and stays clickable.
		displayLabel.setText(text == null || text.isEmpty() ? " " : Sizes.addSizesToHtml(text));
		displayLabel.setEnabled(vodel.isEnabled());
		setVisible(vodel.isVisible());
	}

	public void updateInstructions() {
		String text = vodel.getInstructions();
		instructions.setText(text == null ? null : Sizes.addSizesToHtml(text));
		// Hidden when there is no text, so an empty row takes no room.
		instructions.setVisible(text != null && !text.isEmpty());
		refresh();
	}

	/** the editor used for this view's vodel */
	protected abstract FieldEditor createEditor();

	/** goes on to the next (or previous) component after an edit */
	void goNext(boolean back) {
		JComponent target = back ? previous : next;
		if (target instanceof FieldView) {
			((FieldView<?>) target).displayLabel.edit();
		} else if (target != null) {
			target.requestFocusInWindow();
		}
	}

}
