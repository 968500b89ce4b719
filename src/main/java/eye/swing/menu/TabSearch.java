/*
 * A modal dialog over the main frame that lists the docker's frames whose full title contains the
 * typed text, ignoring case. Each edit of the field refills the list and selects the first match.
 * Up and down move the selection from within the field, Enter or a double click goes to the
 * selected dock, and Escape closes the dialog. The constructor shows the dialog itself; since it
 * is modal, the call returns only after the dialog closes.
 */
package eye.swing.menu;

import eye.swing.EyeDock;
import eye.swing.S;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Locale;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A small dialog to go to a tab by typing part of its name.
 */
public class TabSearch extends JDialog {

	private final JTextField field = new JTextField(20);
	private final DefaultListModel<EyeDock> matches = new DefaultListModel<>();
	private final JList<EyeDock> list = new JList<>(matches);

	public TabSearch() {
		super(S.frame, "Go to tab", true);
		// Each row shows the dock's full title; only the selected row is opaque, painted in the
		// list's selection color.
		list.setCellRenderer((l, dock, index, selected, focus) -> {
			javax.swing.JLabel label = new javax.swing.JLabel(dock.getFullTitleText());
			label.setOpaque(selected);
			if (selected) {
				label.setBackground(l.getSelectionBackground());
			}
			return label;
		});
		field.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				update();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				update();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				update();
			}
		});
		field.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				int i = list.getSelectedIndex();
				// Down stops at the last match and up stops at the first; with no matches, i is -1
				// and size - 1 is -1, so neither key moves the selection.
				if (e.getKeyCode() == KeyEvent.VK_DOWN && i < matches.size() - 1) {
					list.setSelectedIndex(i + 1);
				} else if (e.getKeyCode() == KeyEvent.VK_UP && i > 0) {
					list.setSelectedIndex(i - 1);
				} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					go();
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					dispose();
				}
			}
		});
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					go();
				}
			}
		});
		getContentPane().add(field, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		update();
		pack();
		setLocationRelativeTo(S.frame);
		setVisible(true);
	}

	private void go() {
		// The selection is read before dispose; with no match the dialog just closes.
		EyeDock dock = list.getSelectedValue();
		dispose();
		if (dock != null) {
			S.docker.showFrame(dock);
		}
	}

	private void update() {
		matches.clear();
		// Without a docker there is nothing to list, so the list stays empty.
		if (S.docker == null) {
			return;
		}
		// An empty field matches every dock, since every title contains the empty string;
		// lower-casing both sides lets "ch" match "Charts".
		String text = field.getText().trim().toLowerCase(Locale.ROOT);
		for (EyeDock dock : S.docker.getFrames()) {
			if (dock.getFullTitleText().toLowerCase(Locale.ROOT).contains(text)) {
				matches.addElement(dock);
			}
		}
		if (!matches.isEmpty()) {
			list.setSelectedIndex(0);
		}
	}

}
