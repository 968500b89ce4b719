/*
 * Shows a label, a combo box of the vodel's options and a line of instructions. display builds
 * these components and fills them. onRefresh rebuilds the options and the instructions from the
 * vodel. A selection the user makes is written back with setValue(value, true).
 */
package eye.swing.common;

import eye.page.stock.WatchMapVodel;
import eye.swing.AbstractView;
import eye.swing.Styles;
import eye.vodel.event.VodelRefreshEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * View of a choice among options (the vodels of type "ComboBox"): a label and a combo box.
 */
public class ComboBoxView extends AbstractView<WatchMapVodel.ShowFilterVodel> implements VodelRefreshEvent.VodelRefreshHandler {

	private JComboBox<String> box;
	private JLabel instructions;
	/**
	 * Set while updateOptions swaps the model, so the action events fired by setModel and
	 * setSelectedItem are not written back to the vodel as user choices.
	 */
	private boolean updating;

	@Override
	public void display() {
		setLayout(new MigLayout(new LC().insets("0").gridGap("4", "0")));
		JLabel label = new JLabel(vodel.getLabel());
		label.setFont(Styles.Fonts.fieldLabel);
		add(label);
		box = new JComboBox<>();
		box.setFont(Styles.Fonts.input);
		box.addActionListener(e -> {
			if (!updating && box.getSelectedItem() != null) {
				vodel.setValue((String) box.getSelectedItem(), true);
			}
		});
		add(box);
		instructions = new JLabel();
		instructions.setFont(Styles.Fonts.instructions);
		add(instructions);
		updateOptions();
		updateInstructions();
	}

	@Override
	public void onRefresh(VodelRefreshEvent e) {
		if (vodel != null) {
			updateOptions();
			updateInstructions();
		}
	}

	public void updateInstructions() {
		String text = vodel.getInstructions();
		instructions.setText(text);
		// The instructions label is hidden when the vodel has no instructions, so it takes no room
		// in the row.
		instructions.setVisible(text != null);
	}

	private void updateOptions() {
		updating = true;
		try {
			box.setModel(new DefaultComboBoxModel<>(vodel.options.toArray(new String[0])));
			box.setSelectedItem(vodel.getValue());
		} finally {
			updating = false;
		}
	}

}
