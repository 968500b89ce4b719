package eye.swing;

import eye.vodel.FieldVodel;
import eye.vodel.event.VodelRefreshEvent;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;

/**
 * View for a field vodel of type "CheckBox" holding a Boolean: a check box. (No vodel of that type exists in
 * this client.)
 */
public class CheckBoxView extends AbstractView<FieldVodel> implements VodelRefreshEvent.VodelRefreshHandler {

	private JCheckBox box;

	@SuppressWarnings("unchecked")
	@Override
	public void display() {
		setLayout(new BorderLayout());
		box = new JCheckBox(vodel.getLabel());
		box.setOpaque(false);
		box.setFont(Styles.Fonts.fieldLabel);
		box.addActionListener(e -> vodel.setValue(box.isSelected(), true));
		add(box, BorderLayout.WEST);
		update();
	}

	@Override
	public void onRefresh(VodelRefreshEvent e) {
		if (vodel != null) {
			update();
		}
	}

	private void update() {
		box.setSelected(Boolean.TRUE.equals(vodel.getValue()));
		box.setEnabled(vodel.isEnabled() && !vodel.isReadOnly());
		box.setToolTipText(vodel.getToolTip());
	}

}
