package eye.swing.common.graph;

import eye.swing.EyeButton;
import eye.vodel.common.StringVodel;
import eye.vodel.term.TermVodel;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A button that offers a list of options in a popup menu; the chosen option is run and kept in a string vodel.
 */
public class TimeButton extends EyeButton {
	protected final StringVodel box;
	protected List<String> options;
	protected String defaultLabel;
	private final TimeChartView chartView;

	/**
	 * @param box holds the chosen option
	 * @param options the options; may be null when {@link #addTerms()} fills them
	 * @param defaultLabel shown while nothing is chosen
	 * @param chartView the chart whose tip is closed when the menu opens, or null
	 */
	public TimeButton(StringVodel box, List<String> options, String defaultLabel, TimeChartView chartView) {
		super(defaultLabel);
		this.box = box;
		this.options = options;
		this.defaultLabel = defaultLabel;
		this.chartView = chartView;
		updateLabel();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (chartView != null && chartView.chart != null && chartView.chart.tip != null) {
			chartView.chart.tip.setVisible(false);
		}
		if (options == null) {
			addTerms();
		}
		JPopupMenu menu = new JPopupMenu();
		if (options != null) {
			for (final String option : options) {
				JMenuItem item = new JMenuItem(getOptionLabel(option));
				item.addActionListener(event -> {
					if (run(option)) {
						updateLabel();
					}
				});
				menu.add(item);
			}
		}
		menu.show(this, 0, getHeight());
	}

	/** fills {@link #options}; called before the menu shows if there are none */
	public void addTerms() {
	}

	public String getOptionLabel(String option) {
		return TermVodel.getLabel(option);
	}

	/**
	 * Applies the option; the default keeps it in the box.
	 * 
	 * @return true if the option was taken
	 */
	public boolean run(String option) {
		box.setValue(option, true);
		return true;
	}

	protected void updateLabel() {
		String value = box == null ? null : box.getValue();
		setText(value == null ? defaultLabel : getOptionLabel(value));
	}
}
