package eye.swing;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;

import eye.swing.widget.DecorativeLabel;
import eye.swing.widget.EyePanel;
import eye.util.ExceptionUtil;
import eye.util.UserException;
import eye.util.logging.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.swingx.VerticalLayout;

/**
 * A dialog with OK and Cancel. Subclasses give the content (createContent) and what OK does (run, which
 * returns true when the dialog may close).
 */
public abstract class EyeDialog extends StandardDialog {

	/** the panel fields are added to */
	public JPanel cur;
	public JButton okButton;
	public JButton cancelButton;
	public ButtonPanel buttonPanel;
	/** where messages for the user are shown */
	public JLabel reportError;

	public EyeDialog() {
		super(S.frame, true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// made first: JIDE builds the button panel (addMoreButtons) before the content
		reportError = new JLabel(" ");
		reportError.setForeground(Color.red.darker());
		reportError.setBorder(BorderFactory.createEmptyBorder(4, 10, 0, 10));
	}

	/** in the middle of the window (a modal dialog waits here until closed) */
	public void display() {
		pack();
		setLocationRelativeTo(S.frame);
		setVisible(true);
	}

	public void callCancel() {
		setDialogResult(RESULT_CANCELLED);
		close();
	}

	/** runs the action of OK; closes the dialog when it succeeded */
	public void callRun() {
		clearWarning();
		boolean done;
		try {
			done = run();
		} catch (UserException e) {
			report(e.getMessage());
			return;
		} catch (Throwable e) {
			Log.severe(e);
			report("Sorry, something went wrong: " + ExceptionUtil.getMessage(e));
			return;
		}
		if (done) {
			setDialogResult(RESULT_AFFIRMED);
			close();
		}
	}

	/** release what the dialog holds; called when it closes */
	public void cleanup() {
	}

	public void clearWarning() {
		if (reportError != null) {
			reportError.setText(" ");
		}
	}

	@Override
	public JComponent createBannerPanel() {
		return null;
	}

	@Override
	public ButtonPanel createButtonPanel() {
		buttonPanel = new ButtonPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 10, 10, 10));
		okButton = createOkButton();
		cancelButton = new JButton(new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent e) {
				callCancel();
			}
		});
		buttonPanel.addButton(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
		buttonPanel.addButton(cancelButton, ButtonPanel.CANCEL_BUTTON);
		addMoreButtons(buttonPanel);
		setDefaultCancelAction(cancelButton.getAction());
		setDefaultAction(okButton.getAction());
		getRootPane().setDefaultButton(okButton);
		return buttonPanel;
	}

	@Override
	public JComponent createContentPanel() {
		EyePanel panel = new EyePanel(new BorderLayout());
		JComponent content;
		try {
			content = createContent();
		} catch (UserException e) {
			// told to the user also outside the dialog, which may cancel itself (e.g. ImportStockDialog)
			SwingRenderingService.get().report(e.getMessage());
			content = new JLabel(e.getMessage());
		}
		if (content != null) {
			panel.add(content, BorderLayout.CENTER);
		}
		panel.add(reportError, BorderLayout.SOUTH);
		return panel;
	}

	public void report(String message) {
		report(message, null);
	}

	/** shows the message in the dialog (the component is where the user is looking, if any) */
	public void report(String message, Component near) {
		if (reportError == null) {
			SwingRenderingService.get().report(message);
			return;
		}
		reportError.setText(Sizes.addSizesToHtml(message));
		if (near instanceof JComponent) {
			((JComponent) near).revalidate();
		}
		reportError.revalidate();
		reportError.repaint();
		// the dialog grows to show the whole message
		if (isShowing() && reportError.getPreferredSize().width > reportError.getWidth()) {
			pack();
		}
	}

	/** a separator with a title */
	public void addSep(String text) {
		JLabel l = new DecorativeLabel(text);
		l.setBorder(BorderFactory.createEmptyBorder(10, 4, 4, 4));
		l.setFont(Styles.Fonts.fieldLabel);
		ensureCur().add(l);
	}

	/** a text field added to the current panel */
	public JTextField addTextField() {
		JTextField field = new JTextField(20);
		field.setFont(Styles.Fonts.input);
		ensureCur().add(field);
		return field;
	}

	/** a labelled text field added to the current panel */
	public JTextField addTextField(String label, String value) {
		JLabel l = new JLabel(label);
		l.setFont(Styles.Fonts.fieldLabel);
		ensureCur().add(l);
		JTextField field = addTextField();
		field.setText(value);
		l.setLabelFor(field);
		return field;
	}

	/** extension point: more buttons beside OK and Cancel */
	protected void addMoreButtons(ButtonPanel buttonPanel) {
	}

	protected abstract JComponent createContent();

	protected JButton createOkButton() {
		return new JButton(new AbstractAction("OK") {
			@Override
			public void actionPerformed(ActionEvent e) {
				callRun();
			}
		});
	}

	/** what OK does; true when the dialog may close */
	protected abstract boolean run();

	private void close() {
		try {
			cleanup();
		} finally {
			setVisible(false);
			dispose();
		}
	}

	private JPanel ensureCur() {
		if (cur == null) {
			cur = new EyePanel(new VerticalLayout());
		}
		return cur;
	}

}
