package eye.swing;

import eye.swing.widget.EyeBorderPanel;
import eye.util.ExceptionUtil;
import eye.util.logging.Log;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A panel whose content is created the first time it is shown.
 */
public abstract class LazyPanel extends EyeBorderPanel {

	private boolean created;

	public LazyPanel() {
		setOpaque(false);
		// a panel laid out while hidden (e.g. in a tab not selected) is created when it is first shown
		addHierarchyListener(e -> {
			if ((e.getChangeFlags() & java.awt.event.HierarchyEvent.SHOWING_CHANGED) != 0 && !created && isShowing()) {
				javax.swing.SwingUtilities.invokeLater(() -> {
					if (!created && isShowing()) {
						ensureCreated();
					}
				});
			}
		});
	}

	/** shows what went wrong in place of the content */
	public static EyeBorderPanel createErrorReport(Throwable e) {
		EyeBorderPanel panel = new EyeBorderPanel();
		JLabel label = new JLabel("<HTML><b>Sorry, this could not be shown:</b><br>"
				+ ExceptionUtil.getMessage(e));
		label.setBorder(Styles.createEmptyBorder(10, 10, 10, 10));
		panel.north(label);
		return panel;
	}

	public abstract JComponent create();

	/** creates the content now, if not done yet */
	public void ensureCreated() {
		if (created) {
			return;
		}
		created = true;
		JComponent content;
		try {
			content = create();
		} catch (Throwable e) {
			Log.warning(e);
			content = createErrorReport(e);
		}
		if (content != null) {
			removeAll();
			add(content, BorderLayout.CENTER);
			revalidate();
			repaint();
		}
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// later, so that a panel added while its owner is still being built is not created half-made
		if (!created) {
			javax.swing.SwingUtilities.invokeLater(() -> {
				if (!created && isShowing()) {
					ensureCreated();
				}
			});
		}
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		if (!created && width > 0 && height > 0) {
			javax.swing.SwingUtilities.invokeLater(() -> {
				if (isShowing()) {
					ensureCreated();
				}
			});
		}
	}

}
