// Stand-in for JIDE Grids' QuickFilterField: a search text field that applies its text as a filter after a short delay (base of QuickTreeFilterField).
package com.jidesoft.grid;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.jidesoft.filter.Filter;

public abstract class QuickFilterField extends JPanel {

	private final JTextField textField;
	private final Timer timer;
	private String hintText;
	private int searchingDelay = 200;
	private boolean regexEnabled;
	private boolean settingText;

	protected QuickFilterField() {
		super(new BorderLayout());
		textField = new JTextField() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				if (hintText != null && getText().isEmpty() && !hasFocus()) {
					Insets in = getInsets();
					Color hint = UIManager.getColor("TextField.inactiveForeground");
					g.setColor(hint != null ? hint : Color.gray);
					g.setFont(getFont());
					g.drawString(hintText, in.left + 2, in.top + g.getFontMetrics().getAscent());
				}
			}
		};
		add(textField, BorderLayout.CENTER);

		timer = new Timer(searchingDelay, e -> applyFilter(getSearchingText()));
		timer.setRepeats(false);
		textField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				textChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				textChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
		textField.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusGained(java.awt.event.FocusEvent e) {
				textField.repaint(); // hint
			}

			@Override
			public void focusLost(java.awt.event.FocusEvent e) {
				textField.repaint();
			}
		});

		JPopupMenu options = new JPopupMenu();
		JCheckBoxMenuItem regex = new JCheckBoxMenuItem("Use regular expressions");
		regex.addActionListener(e -> {
			regexEnabled = regex.isSelected();
			applyFilter(getSearchingText());
		});
		options.add(regex);
		textField.setComponentPopupMenu(options);
	}

	/** filters by the text: called after the searching delay once the text changed */
	public abstract void applyFilter(String text);

	/** the filter that matches values against the searching text */
	protected Filter createFilter() {
		return new FieldFilter();
	}

	public JTextField getTextField() {
		return textField;
	}

	public String getSearchingText() {
		return textField.getText();
	}

	/** puts the text in the field and filters by it (after the searching delay) */
	public void setSearchingText(String text) {
		settingText = true;
		try {
			textField.setText(text == null ? "" : text);
		} finally {
			settingText = false;
		}
		scheduleFilter();
	}

	private void textChanged() {
		if (!settingText)
			scheduleFilter();
	}

	private void scheduleFilter() {
		if (searchingDelay <= 0) {
			timer.stop();
			applyFilter(getSearchingText());
		} else {
			timer.restart();
		}
	}

	public int getSearchingDelay() {
		return searchingDelay;
	}

	/** milliseconds between the last key stroke and filtering; 0 filters at once */
	public void setSearchingDelay(int delay) {
		searchingDelay = delay;
		timer.setInitialDelay(Math.max(delay, 0));
	}

	public String getHintText() {
		return hintText;
	}

	/** text shown in the empty field while it has no focus */
	public void setHintText(String hintText) {
		this.hintText = hintText;
		textField.repaint();
	}

	public void setColumns(int columns) {
		textField.setColumns(columns);
	}

	/** whether the searching text is a regular expression (chosen in the field's popup menu) */
	public boolean isRegexEnabled() {
		return regexEnabled;
	}

	/** keeps the values that contain the searching text (ignoring case) or, with regex enabled, match it */
	public class FieldFilter implements Filter {

		private String searchingText = "";

		public String getSearchingText() {
			return searchingText;
		}

		public void setSearchingText(String text) {
			searchingText = text == null ? "" : text;
		}

		@Override
		public boolean isValueFiltered(Object value) {
			if (searchingText.isEmpty())
				return false;
			String s = value == null ? "" : value.toString();
			if (isRegexEnabled()) {
				try {
					return !Pattern.compile(searchingText, Pattern.CASE_INSENSITIVE).matcher(s).find();
				} catch (PatternSyntaxException e) {
					// not a valid expression yet: match it as plain text
				}
			}
			return !s.toLowerCase(Locale.ROOT).contains(searchingText.toLowerCase(Locale.ROOT));
		}
	}
}
