package eye.swing;

import eye.vodel.Vodel;

import java.awt.Cursor;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * The label showing the value of a field view; clicking it (or tabbing to it) starts its editor.
 */
public class JLabelDisplay extends JLabel implements VodelDisplay {

	private final FieldView<?> owner;

	public JLabelDisplay(FieldView<?> owner) {
		this.owner = owner;
		setFocusable(true);
		setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				edit();
			}
		});
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				if (!e.isTemporary()) {
					edit();
				}
			}
		});
	}

	@Override
	public AbstractViewEditor getEditor() {
		return owner.getEditor();
	}

	public FieldView<?> getFieldView() {
		return owner;
	}

	@Override
	public Vodel getVodel() {
		return owner.vodel;
	}

	/** start editing, unless read only */
	public void edit() {
		if (owner.vodel != null && !owner.vodel.isReadOnly() && owner.vodel.isEnabled()) {
			S.setEditor(this);
		}
	}

}
