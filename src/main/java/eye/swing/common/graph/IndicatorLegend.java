/*
 * Shows the selected time indicator as a chart legend entry and lets the user switch it. A
 * right-aligned label with a colored icon stands for the current indicator. customizeLabel adds a
 * label that is underlined on hover and that, when pressed, opens a popup listing every indicator
 * of the view's model plus a clear entry. Picking an entry calls setIndicator, which updates the
 * label, icon and tooltip, redraws the chart's interval markers and stores the choice in the
 * model. customizeLabel must run before init or setIndicator, because setIndicatorLabel writes to
 * that label.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.IntervalMarker;
import com.jidesoft.chart.LegendItem;

import eye.swing.Styles;
import eye.vodel.common.graph.TimeChartVodel;
import eye.vodel.common.graph.TimeIndicator;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.color.ColorUtil;

public class IndicatorLegend implements LegendItem<TimeIndicator, Object> {

	TimeChartView view;

	private final JLabel body;

	JLabel label;

	IndicatorIcon icon = new IndicatorIcon();

	public TimeIndicator item;

	public IndicatorLegend(TimeChartView view) {
		body = new JLabel();
		body.setIcon(icon);
		this.view = view;
		body.setIconTextGap(0);
		body.setHorizontalAlignment(SwingConstants.RIGHT);
	}

	public Component getComponent() {
		return body;
	}

	public TimeIndicator getItem() {
		return item;
	}

	public String getLabel() {
		if (item == null) {
			return "No indicator";
		}
		return item.label;
	}

	public Object getSource() {
		return null;
	}

	public void init() {
		TimeChartVodel vodel = view.getVodel();
		int selected = vodel.selectedIndicator;
		List<TimeIndicator> indicators = vodel.indicators;
		// A selectedIndicator of -1, or an index past the end (3 with three indicators), falls
		// back to no indicator.
		if (selected < indicators.size() && selected != -1) {
			setIndicator(indicators.get(selected));
		} else {
			setIndicator(null);
		}
	}

	public void setIndicator(TimeIndicator indicator) {
		TimeChartVodel vodel = view.getVodel();
		setIndicatorLabel(indicator);
		// Old markers are cleared first so the previous indicator's intervals never remain. When
		// indicators are suppressed, the selection resets to -1 even though the label still names
		// the indicator.
		view.chart.removeDrawables();
		if (indicator != null && !view.supressIndicators) {
			// indexOf gives -1 if the indicator is absent from the model's list.
			vodel.selectedIndicator = vodel.indicators.indexOf(indicator);
			Color renderColor = indicator.color;
			int count = indicator.source.getRowCount();
			for (int i = 0; i < count; i++) {
				// Columns 0 and 1 hold boxed Long start and end values, so row (100, 250) becomes
				// a marker from 100 to 250.
				IntervalMarker marker = new IntervalMarker(view.chart,
						(long) (Long) indicator.source.getValueAt(i, 0),
						(long) (Long) indicator.source.getValueAt(i, 1),
						renderColor);
				view.chart.addDrawable(marker);
			}
		} else {
			vodel.selectedIndicator = -1;
		}
	}

	void customizeLabel(final JLabel l) {
		label = l;
		label.setFont(Styles.Fonts.lineLabel);
		label.addMouseListener(new MouseListener() {

			@Override
			public void mouseClicked(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				// Hover shows the raw label underlined through HTML, and exit restores the chart's
				// formatted text.
				l.setText("<HTML><u>" + getLabel() + "</u></HTML>");
			}

			@Override
			public void mouseExited(MouseEvent e) {
				l.setText(view.chart.format(getLabel()));
			}

			@Override
			public void mousePressed(MouseEvent e) {
				// A fresh popup is built on each press, so it lists the model's current
				// indicators, shown just below the label.
				JPopupMenu indicators = new JPopupMenu();
				populateMenu(indicators);
				indicators.show(l, 0, l.getHeight());
			}

			@Override
			public void mouseReleased(MouseEvent e) {
			}
		});
	}

	private void populateMenu(JPopupMenu indicators) {
		for (TimeIndicator indicator : view.getVodel().indicators) {
			JMenuItem indItem = new JMenuItem(indicator.label);
			// Menu text uses the indicator color at alpha 250, darkened.
			indItem.setForeground(ColorUtil.setAlpha(indicator.color, 250)
					.darker());
			indicators.add(indItem);
			indItem.addActionListener(e -> setIndicator(indicator));
		}
		JMenuItem clear = new JMenuItem("No Indicator");
		clear.addActionListener(e -> setIndicator(null));
		indicators.add(clear);
	}

	private void setIndicatorLabel(TimeIndicator indicator) {
		item = indicator;
		if (item == null) {
			icon.setColor(Color.white);
			label.setText("No indicator");
			body.setToolTipText("No indicator selected");
		} else {
			body.setToolTipText(indicator.label + " indicator");
			icon.setColor(indicator.color);
			label.setText(getLabel());
		}
	}

}
