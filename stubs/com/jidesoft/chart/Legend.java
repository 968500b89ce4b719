// Stand-in for JIDE Charts' Legend: a panel listing a colour swatch and label per chart model, plus extra legend items.
package com.jidesoft.chart;

import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.style.ChartStyle;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Legend extends JPanel {
	private final List<Chart> charts = new ArrayList<>();
	private final List<LegendItem<?, ?>> items = new ArrayList<>();
	private final Set<ChartModel> excluded = Collections.newSetFromMap(new IdentityHashMap<>());
	private final PropertyChangeListener modelListener = e -> updateLegend();
	private final boolean horizontal;
	private int columns;

	public Legend() {
		this(true, 0);
	}

	/** horizontal: entries flow in a row when columns is 0; columns: entries per row when positive. */
	public Legend(boolean horizontal, int columns) {
		this.horizontal = horizontal;
		this.columns = columns;
		setOpaque(false);
		applyLayout();
	}

	public void addChart(Chart chart) {
		charts.add(chart);
		chart.addPropertyChangeListener(Chart.MODELS_PROPERTY, modelListener);
		updateLegend();
	}

	public void addExcludedModels(ChartModel... models) {
		Collections.addAll(excluded, models);
		updateLegend();
	}

	public void addLegendItem(LegendItem<?, ?> item) {
		items.add(item);
		updateLegend();
	}

	public void setColumns(int columns) {
		this.columns = columns;
		applyLayout();
		revalidate();
	}

	/** Rebuilds the entries from the charts' models and the added items. */
	protected void updateLegend() {
		removeAll();
		for (Chart chart : charts) {
			for (ChartModel model : chart.getModels()) {
				if (!excluded.contains(model)) {
					LegendItem<?, ?> item = createModelLegendItem(model, chart);
					addEntry(item.getComponent(), createLegendLabel(model));
				}
			}
		}
		for (LegendItem<?, ?> item : items) {
			addEntry(item.getComponent(), createLegendLabel(item.getLabel()));
		}
		revalidate();
		repaint();
	}

	protected JComponent createLegendLabel(String label) {
		JLabel l = new JLabel(label);
		l.setFont(getFont());
		return l;
	}

	protected JComponent createLegendLabel(ChartModel model) {
		return createLegendLabel(model.getName());
	}

	protected LegendItem createModelLegendItem(ChartModel model, Chart chart) {
		return new ModelItem(model, chart);
	}

	private void addEntry(Component component, Component label) {
		if (component != null) {
			add(component);
		}
		if (label != null) {
			add(label);
		}
	}

	private void applyLayout() {
		if (columns > 0) {
			setLayout(new GridLayout(0, columns * 2, 4, 2));
		} else if (horizontal) {
			setLayout(new FlowLayout(FlowLayout.LEFT, 4, 2));
		} else {
			setLayout(new GridLayout(0, 2, 4, 2));
		}
	}

	/** A model's entry: a swatch in the model's line colour. */
	private static final class ModelItem implements LegendItem<ChartModel, Chart> {
		private final ChartModel model;
		private final Chart chart;
		private final JLabel swatch = new JLabel();

		ModelItem(ChartModel model, Chart chart) {
			this.model = model;
			this.chart = chart;
			swatch.setIcon(new Icon() {
				@Override
				public void paintIcon(Component c, Graphics g, int x, int y) {
					ChartStyle style = chart.getStyle(model);
					g.setColor(style == null ? Color.gray : style.getLineColor());
					g.fillRect(x, y + 3, 16, 4);
				}

				@Override
				public int getIconWidth() {
					return 16;
				}

				@Override
				public int getIconHeight() {
					return 10;
				}
			});
		}

		@Override
		public Component getComponent() {
			return swatch;
		}

		@Override
		public ChartModel getItem() {
			return model;
		}

		@Override
		public String getLabel() {
			return model.getName();
		}

		@Override
		public Chart getSource() {
			return chart;
		}
	}
}
