/*
 * Builds a JIDE chart legend for a time chart, with one clickable styled label per series, held in
 * a gradient MigPanel. Both constructors run init, which sets up the wrapper and any indicator
 * legend, before addChart. Only the main constructor then docks the wrapper above the chart and
 * scans the columns for layer names to build a LayersSet selector. Pressing a series label opens a
 * balloon tip through showLegend, showing the series description and buttons that hide, restore,
 * trim outliers or recolor lines through the view. The second constructor excludes unscaled
 * columns and neither docks the wrapper nor checks for layers.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.Legend;
import com.jidesoft.chart.LegendItem;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.combobox.ColorChooserPanel;
import com.jidesoft.swing.StyledLabel;

import eye.NameInfo;
import eye.client.yaml.TimeTableModel;
import eye.page.stock.StockPickPage;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.GradientPanelUI;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.widget.EyePanel;
import eye.swing.widget.LinkButton;
import eye.swing.widget.MigPanel;
import eye.util.StringUtil;
import eye.util.swing.EyeBalloonTip;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.page.Env;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;

import org.jdesktop.swingx.JXEditorPane;

public class TimeChartLegend extends Legend {
	TimeChartView view;
	XYChart chart;

	private final List<JLabel> legendLabels = new ArrayList<JLabel>(); // one per series.
	public IndicatorLegend indicatorLegend;
	public JLabel chartLabel;
	public EyePanel wrapper;
	private LayersSet layers;
	/**
	 * When true, unscaled columns are excluded and the labels are not stored on the models'
	 * legendLabel, so a scaler legend does not overwrite the line legend's labels.
	 */
	private boolean onlyScaled = false;

	public TimeChartLegend(TimeChartView view) {
		super(true, 0);
		init(view);
		addChart(view.chart);
		// The wrapper only exists after init has run createLegend, so docking must follow init.
		view.chartPanel.add(wrapper, "North");
		checkForLayers(view);
	}

	public TimeChartLegend(TimeChartView view, boolean onlyScaled) {
		// Set before init and addChart because createLegendLabel reads this flag when it builds
		// each label.
		this.onlyScaled = onlyScaled;
		init(view);
		if (onlyScaled) {
			// remove unscaled columns
			TimeTableModel tableModel = view.vodel.getSource();
			for (int column : view.vodel.getColumns()) {
				String name = view.vodel.getSource().getColumnName(column);
				ChartModel model = view.chart.getModel(name);
				// A column is excluded only when the table model reports it as not scaled; scaled
				// columns keep their legend entries.
				if (!tableModel.isScaled(column)) {		
					super.addExcludedModels(model);
				}
			}
		}

		// Called after the exclusions are registered, so the excluded models are already known
		// when the chart is added.
		addChart(view.chart);
			
	}

	public void configureForScreenshot() {
		// Swaps the gradient UI for a plain EyePanel UI and a transparent background for the
		// screenshot; updateLegend only rebuilds if no series labels exist yet.
		wrapper.setUI(new EyePanel().getUI());
		wrapper.setBackground(ColorService.transparent);
		updateLegend();
	}

	public void hideLine(TimeChartModel t) {
		// Requires the model's legendLabel to be set, which createLegendLabel does only when
		// onlyScaled is false.
		t.legendLabel.setVisible(false);
		t.style.setLinesVisible(false);
	}

	@Override
	public void setFont(Font f) {
		// legendLabels can be null if setFont runs during the superclass constructor, before field
		// initializers run. The base setFont is never called, so only the series labels change
		// font.
		if (legendLabels != null) {
			for (JLabel l : legendLabels) {
				l.setFont(f);
			}
		}
	}

	public void showLegend(EyeBalloonTip tip, final ChartModel line, JLabel label, String prefix) {
		EyePanel panel = tip.panel;

		ChartStyle style = chart.getStyle(line);
		if (style == null) {
			style = new ChartStyle();
		}
		Color base = style.getLineColor();
		tip.panel.removeAll();

		String column = chart.getColumnDescription(line.getName());
		String tooltip = null;
		// Plain descriptions are cut at 180 characters; a 250-character description shows its
		// first 180 plus "..." and keeps the full text as a tooltip. HTML descriptions get 300
		// characters past "<body", or 299 if that tag is absent because indexOf returns -1.
		int checkLength = 180;
		if (column.startsWith("<HTML>")) {
			checkLength = column.indexOf("<body") + 300;
		}
		if (column.length() > checkLength) {
			tooltip = column;
			column = column.substring(0, checkLength) + "...";
		}

		String desc = prefix + column;
		desc = Sizes.addSizesToHtml(desc);
		JEditorPane content = new JXEditorPane("text/html", desc);

		if (tooltip != null) {
			content.setToolTipText(tooltip);
		}
		panel.add(content);

		// add controls for line
		if (Env.getPage() instanceof StockPickPage) {
			// On the stock pick page, "Best" lines apply choice index 0 and "Worst" lines apply
			// index 1.
			if (line.getName().startsWith("Best")) {
				stockPickApplyButton(line, panel, 0);
			} else if (line.getName().startsWith("Worst")) {
				stockPickApplyButton(line, panel, 1);
			}
		}

		// Line controls are only offered for TimeChartModel series, and only while the view's dock
		// is showing.
		if ((line instanceof TimeChartModel) && view.getDock().isShowing()) {
			EyeButton hide = view.createHideLineButton(line);
			final TimeChartModel lineModel = (TimeChartModel) line;

			MigPanel outlier = new MigPanel();
			outlier.add(hide);
			CC defaultCC = new CC().gapAfter("10px");


			outlier.add(
					new EyeButton("Hide Other Lines") {
						public void actionPerformed(ActionEvent e) {
							for (ChartModel model : view.chart.getModels()) {
								if (model instanceof TimeChartModel) {
									if (model != lineModel) {
										view.hideLine((TimeChartModel) model);
									}
								}
							}
								
						}
					},
					defaultCC		
					);
			
			outlier.add(
					new EyeButton("Show  All Lines") {
						public void actionPerformed(ActionEvent e) {
							view.showAllLines();
							
						}
					},
					defaultCC	
					);

			// A line already in view.hidden gets only the hide and show-all buttons; the outlier
			// and color controls need a visible line.
			if (!view.hidden.contains(lineModel)) {
				// buttons for outliers
				outlier.add(
						new EyeButton(
								"Remove Outliers",
								"<HTML>If you have more then 100 unique returns, removes 1% of them. <br>Otherwise, removes 1 of them at a time.") {
							public void actionPerformed(ActionEvent e) {
								view.setIgnoreOutliers(lineModel, true);
							}
						},
						defaultCC
						);

				outlier.add(
						new EyeButton(
								"Include all points",
								"<HTML>Restores all returns removed by <b>Remove Outliers</b>") {
							public void actionPerformed(ActionEvent e) {
								view.setIgnoreOutliers(lineModel, false);
							}
						},
						defaultCC
						);
				
				outlier.add(
						new EyeButton("Pick color") {	
							public void actionPerformed(ActionEvent e) {
								Color color = ColorChooserPanel.showColorChooserDialog(
										S.frame,
										"Chose line color for " + line.getName(),
										Color.white);
								// A result identical to the Color.white default passed in clears
								// the stored color for this line. Any other color is applied to
								// the line's style and stored in ColorService under the line name.
								if (color != Color.white) {
									ChartStyle mystyle = chart.getStyle(line);
									mystyle.setLineColor(color);									
									ColorService.get().setColor(line.getName(), color);
									
								} else {
									// clear colors for this line
									ColorService.get().setColor(line.getName(), null);
								}
					
								// Redraws the view so that the color change takes effect.
								view.doUpdate();
						}
						}, 
						new CC().gapAfter("10px").newline());

					outlier.add(
							new EyeButton("Reset color") {	
								public void actionPerformed(ActionEvent e) {
									// clear colors for this line
									ColorService.get().setColor(line.getName(), null);							
									view.doUpdate();
							}
							}, 
							defaultCC);

			}
				
			panel.add(outlier, new CC().dockSouth());
		}

		tip.setColor(base);
		// The first model's tip is offset 60 px, while every other model's tip is offset 20 px.
		if (chart.getModel(0) == line) {
			tip.show(label, 60, 0);
		} else {
			tip.show(label, 20, 0);
		}
	}


	public void showLegend(int index, String text) {
		final ChartModel model = view.chart.getModel(index);
		// The same index is used for chart models and legendLabels, so this assumes the labels
		// were created in chart model order.
		showLegend(view.chart.tip, model, legendLabels.get(index), text);
	}

	public void showLine(TimeChartModel t) {
		t.legendLabel.setVisible(true);
		t.style.setLinesVisible(true);
	}

	protected JLabel createLegendLabel(final ChartModel oModel) {	
		// Every series model handed to this method must be a TimeChartModel, or the cast fails.
		final TimeChartModel model = (TimeChartModel) oModel;
		final StyledLabel label = new StyledLabel();
		label.setForeground(view.getStyle(model.getName()).getLineColor());
		label.setTruncated(false);
		final String labelText = StringUtil.cutOff(model.label, 100);
		// A label of exactly 100 characters also gets the full-text tooltip, even though cutOff
		// may leave it whole.
		if (model.label.length() >= 100) {
			label.setToolTipText(model.label);
		}
		legendLabels.add(label);

		if (!onlyScaled) {
			// don't want displaying scaler's labels and line labels to stomp on each other
			model.legendLabel = label;
		}
		label.setFont(Styles.Fonts.lineLabel);
		label.setText("<HTML>" + labelText);
		// Hovering underlines the label text, and pressing the label opens the series tip anchored
		// on it.
		label.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
				label.setText("<HTML><u>" + labelText + "</u></HTML>");

			}

			public void mouseExited(MouseEvent e) {
				label.setText("<HTML>" + labelText + "</HTML>");
			}

			public void mousePressed(MouseEvent e) {
				showLegend(view.chart.tip, model, label, "");
			}


			public void mouseReleased(MouseEvent e) {
				label.setText("<HTML>" + labelText);
			}

		});

		return label;
	}


	@Override
	protected JLabel createLegendLabel(final String labelString) {
		JLabel label = (JLabel)super.createLegendLabel(labelString);
		// Requires indicatorLegend, which createLegend only creates when the view's vodel has
		// indicators.
		indicatorLegend.customizeLabel(label);
		return label;
	}

	@Override
	protected LegendItem createModelLegendItem(ChartModel model, Chart chart) {
		return super.createModelLegendItem(model, chart);
	}
	
	protected void updateLegend() {
		// Delegates to the base rebuild only while no series labels exist; otherwise it does
		// nothing and keeps the existing labels.
		if (legendLabels == null || legendLabels.size() == 0) {
			super.updateLegend();
		}
	}

	/**
	 * if we have layers, add them
	 */
	private void checkForLayers(TimeChartView view) {
		// The LayersSet is created lazily on the first layer column. After the loop, addTerms
		// finalizes its options once, and the set is handed to the view.
		for (int column : view.vodel.getColumns()) {
			String name = view.vodel.getSource().getColumnName(column);
			if (NameInfo.isLayer(name)) {
				if (layers == null) {
					layers = new LayersSet(view);
				}
				layers.addLayer(column, name);
			}
		}

		if (layers != null) {
			layers.addTerms();
			view.setLayers(layers);
			updateLegend();
		}
	}

	private TextBoxVodel createLayersTextBox(TimeChartView view) {
		// Reuses the text box registered in Env under a name per view class, so a view of class X
		// uses "layers_for_X". A new one is created only when none exists or the old one is dead.
		String name = "layers_for_" + view.getClass().getSimpleName();
		TextBoxVodel legendSet = (TextBoxVodel) Env.get(name);
		if (legendSet == null || legendSet.isDead()) {
			legendSet = new TextBoxVodel();
			legendSet.setName(name);
			legendSet.setLocal(false);
			legendSet.normalize();
		}
		return legendSet;
	}


	private void createLegend() {
		// Clearing keeps label indexes aligned with chart models if the legend is rebuilt.
		legendLabels.clear();

		if (view.getVodel().indicators.size() > 0) {
			indicatorLegend = new IndicatorLegend(view);
		    addLegendItem(indicatorLegend);
		}
		wrapper = new MigPanel();
		wrapper.add(this, new CC().width("100%:100%:100%"));

		wrapper.setUI(new GradientPanelUI(
				ColorService.mapToolbarUI.getBottomColor(),
				ColorService.controlBody.brighter()));

		chartLabel = new JLabel();
		chartLabel.setHorizontalAlignment(JLabel.CENTER);
		chartLabel.setFont(Styles.Fonts.lineLabel);
		ColorService.makeTransparent(this);
	}


	private void init(TimeChartView view) {		
		this.view = view;
		chart = view.chart;
		createLegend();
		setColumns(0);
		setBorder(null);
	}


	public class LayersSet extends TimeButton {
		/**
		 * Indexed by layer number, with null entries for numbers that have no layer.
		 */
		private final List<Layer> layers = new ArrayList<Layer>();
		private Layer current;

		public LayersSet(TimeChartView view) {
			super(
					createLayersTextBox(view),
					null,
					"view",
					view);
			// Placeholder for slot 0, so the next addLayer(0, ...) finds a null entry and fills it
			// with "All Lines".
			layers.add(null);
			addLayer(0, "All Lines", "All Lines");
			addLayer(TimeChartModel.DEFAULT_LAYER, "Default Layer View", "Default Layer");
			setFont(Styles.Fonts.block);
		}
		
		public void addLayer(int column, String name) {
			TimeChartModel model = (TimeChartModel) view.chart.getModel(name);
			// Columns whose model is not on the chart are skipped silently.
			if (model == null) {
				return; // not on chart
			}
			int layer = model.getLayer();
			String layerLabel = NameInfo.getLayerLabel(name);
			String columnName = view.vodel.getSource().getColumnLabel(column);
			addLayer(layer, layerLabel, columnName);
		}
		
		@Override
		public void addTerms() {
			// format for tooltip
			for (Layer layer : layers) {
				if (layer == null) {
					continue;
				}
				if (layer.label == null) {
					layer.label = StringUtil.cutOff(layer.tooltip, 40);
				}
				layer.tooltip = "<HTML>" + layer.tooltip;
			}
			options = new ArrayList<String>();
			for (int i = 0; i < layers.size(); i++) {
				if (layers.get(i) != null) {
					options.add(layers.get(i).layer + "");
				}
			}

			// current stays null if view.curLayer points at a gap.
			current = layers.get(view.curLayer);
		}

		@Override
		public String getOptionLabel(String option) {
			// Options are layer numbers, so option "3" maps back to layers.get(3).
			int index = Integer.parseInt(option);
			Layer layer = layers.get(index);
			assert layer.label != null: "Layer " + index + " has no label";
			return layer.label;
		}

		@Override
		public boolean run(String option) {
			int index = Integer.parseInt(option);
			current = layers.get(index);
			view.setLayer(current.layer);
			return true;
		}

		@Override
		protected void updateLabel() {
			// With no selection, or with the default layer selected, the button shows the generic
			// prompt instead of a layer name.
			if (current != null && current.layer != TimeChartModel.DEFAULT_LAYER) {
				setText("<HTML>Showing " + current.label);
				setToolTipText(current.tooltip);
			} else {

				setText("See more layers...");
				setToolTipText("See other available layers");
			}
		}

		private void addLayer(int layer, String layerLabel, String columnName) {
			// Pads with nulls up to the layer index. With size 1 and layer 3, nulls are added
			// until the size is 4, and then a Layer is created at index 3.
			while (layers.size() <= layer) {
				layers.add(null);
			}
			Layer current = layers.get(layer);
			if (current == null) {
				current = new Layer();
				current.layer = layer;
				layers.set(layer,  current);
				current.tooltip = columnName;
			} else {
				// Further columns in the same layer append their names to the tooltip, and a
				// non-null label replaces the previous one.
				current.tooltip = current.tooltip + ", " + columnName;
			}
			if (layerLabel != null) {
				current.label = layerLabel;
			}
		}

		private class Layer {
			public String label;
			public int layer;
			public String tooltip;		
		}

	}

	private void stockPickApplyButton(ChartModel model, EyePanel panel, final int index) {
		// Applies the stock pick choices for the given index, then closes the chart tip.
		LinkButton button = new LinkButton("Apply choices to Model",
				() -> { 
					view.vodel.applyChoices(index);
					chart.tip.hide();
				})
		;
		panel.add(button);
	}

}
