package eye.swing.common;

import eye.service.stock.TickerService;
import eye.service.stock.TickerService.Ticker;
import eye.swing.ColorService;
import eye.swing.widget.EyePanel;
import eye.util.logging.Log;

import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A field to enter a ticker by symbol or company name, with suggestions while typing. Enter (or a click on a
 * suggestion) hands the ticker to addTicker.
 */
public class TickerField extends EyePanel {

	private static final int MAX_SUGGESTIONS = 12;

	private final JLabel label;
	private final JTextField field = new JTextField(10);
	private final boolean allowDelisted;
	private final DefaultListModel<Ticker> suggestions = new DefaultListModel<>();
	private final JList<Ticker> list = new JList<>(suggestions);
	private final JPopupMenu popup = new JPopupMenu();
	private boolean choosing;

	/** label: text before the field, or null for none */
	public TickerField(String label, boolean allowDelisted) {
		super(new FlowLayout(FlowLayout.LEFT, 4, 0));
		this.allowDelisted = allowDelisted;
		this.label = new JLabel(label);
		this.label.setVisible(label != null);
		this.label.setLabelFor(field);
		add(this.label);
		add(field);
		field.setToolTipText("Enter a ticker or company name");

		list.setFocusable(false);
		list.setCellRenderer((l, ticker, index, selected, focus) -> {
			JLabel cell = new JLabel(ticker.getSymbol() + "  " + ticker.getCompany());
			cell.setOpaque(true);
			cell.setBackground(selected ? l.getSelectionBackground() : ColorService.transparent);
			return cell;
		});
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				choose(list.getSelectedValue());
			}
		});
		popup.setFocusable(false);
		popup.add(new JScrollPane(list));

		field.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				suggest();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				suggest();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				suggest();
			}
		});
		field.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				int i = list.getSelectedIndex();
				switch (e.getKeyCode()) {
				case KeyEvent.VK_DOWN:
					if (i < suggestions.size() - 1) {
						list.setSelectedIndex(i + 1);
					}
					break;
				case KeyEvent.VK_UP:
					if (i > 0) {
						list.setSelectedIndex(i - 1);
					}
					break;
				case KeyEvent.VK_ENTER:
					Ticker t = popup.isVisible() ? list.getSelectedValue() : null;
					if (t == null && !field.getText().trim().isEmpty()) {
						t = TickerService.get().guessTicker(field.getText().trim());
					}
					choose(t);
					break;
				case KeyEvent.VK_ESCAPE:
					popup.setVisible(false);
					break;
				default:
				}
			}
		});
	}

	/** called with the ticker the user chose */
	public void addTicker(Ticker ticker) {
		field.setText(ticker.getSymbol());
	}

	public JLabel getLabel() {
		return label;
	}

	public JTextField getTextField() {
		return field;
	}

	@Override
	public void requestFocus() {
		field.requestFocus();
	}

	public void setColumns(int columns) {
		field.setColumns(columns);
	}

	private void choose(Ticker ticker) {
		popup.setVisible(false);
		if (ticker == null) {
			if (!field.getText().trim().isEmpty()) {
				field.selectAll();
				Log.config("No ticker for " + field.getText(), "ticker");
			}
			return;
		}
		choosing = true;
		try {
			field.setText("");
			addTicker(ticker);
		} finally {
			choosing = false;
		}
	}

	private void suggest() {
		if (choosing) {
			return;
		}
		String text = field.getText().trim().toLowerCase(Locale.ROOT);
		suggestions.clear();
		if (text.isEmpty()) {
			popup.setVisible(false);
			return;
		}
		List<Ticker> byCompany = new ArrayList<>();
		for (Ticker t : TickerService.get().getTickers()) {
			if (!allowDelisted && t.isDelisted()) {
				continue;
			}
			String symbol = t.getSymbol() == null ? "" : t.getSymbol().toLowerCase(Locale.ROOT);
			String company = t.getCompany() == null ? "" : t.getCompany().toLowerCase(Locale.ROOT);
			if (symbol.startsWith(text)) {
				if (suggestions.size() < MAX_SUGGESTIONS) {
					suggestions.addElement(t);
				}
			} else if (company.startsWith(text) && byCompany.size() < MAX_SUGGESTIONS) {
				byCompany.add(t);
			}
		}
		for (Ticker t : byCompany) {
			if (suggestions.size() >= MAX_SUGGESTIONS) {
				break;
			}
			suggestions.addElement(t);
		}
		if (suggestions.isEmpty() || !field.isShowing()) {
			popup.setVisible(false);
			return;
		}
		list.setSelectedIndex(0);
		list.setVisibleRowCount(Math.min(MAX_SUGGESTIONS, suggestions.size()));
		popup.pack();
		if (!popup.isVisible()) {
			popup.show(field, 0, field.getHeight());
		}
		field.requestFocusInWindow();
	}

}
