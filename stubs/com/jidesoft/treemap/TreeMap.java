// Stand-in for JIDE TreeMap's TreeMap: a component showing a TreeMapModel's table as nested tiles grouped, sized and coloured by chosen columns.
package com.jidesoft.treemap;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.UIManager;

public class TreeMap<N extends AbstractTreeMapNode> extends JComponent {
	private static final String UI_CLASS_ID = "TreeMapUI";
	/** Colour of the gaps and group frames when the look-and-feel gives none; the view uses the map's background. */
	static final Color DEFAULT_BACKGROUND = new Color(0x3a3f44);

	private final TreeMapModel<N> model;
	private final DefaultTreeMapView<N> view;
	private TreeMapAlgorithm algorithm = new SquarifiedAlgorithm();
	private TreeMapController controller;
	private Color headerForegroundColor = Color.white;
	private double lightSourceAmbient = 1;
	private double lightSourceX = 0.5;

	public TreeMap(TreeMapModel<N> model) {
		this.model = model;
		setBackground(DEFAULT_BACKGROUND);
		setLayout(new BorderLayout());
		view = new DefaultTreeMapView<>(this);
		add(view, BorderLayout.CENTER);
		model.addChangeListener(e -> view.modelChanged());
		setController(new TreeMapController(view));
		updateUI();
	}

	/** Installs the look-and-feel's "TreeMapUI" delegate when one is registered. */
	@Override
	public void updateUI() {
		if (UIManager.getDefaults().getUIClass(UI_CLASS_ID) != null) {
			setUI(UIManager.getUI(this));
		}
	}

	@Override
	public String getUIClassID() {
		return UI_CLASS_ID;
	}

	public TreeMapModel<N> getModel() {
		return model;
	}

	public TreeMapView<N> getView() {
		return view;
	}

	public TreeMapAlgorithm getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(TreeMapAlgorithm algorithm) {
		this.algorithm = algorithm;
		view.modelChanged();
	}

	/** The column whose values colour the tiles. */
	public void setColor(int column) {
		model.setColorIndex(column);
	}

	/** The column whose values size the tiles; -1 gives every leaf the same size. */
	public void setSize(int column) {
		model.setSizeIndex(column);
	}

	/** The columns that group the leaves, outermost first. */
	public void setGroupBy(int... columns) {
		model.setGroupBy(columns);
	}

	/** The columns whose values label the leaves. */
	public void setLabels(int... columns) {
		model.setLabels(columns);
	}

	/** The column that names the leaves when no label columns are set. */
	public void setBackgroundByName(String columnName) {
		model.setBackgroundName(columnName);
	}

	public Color getHeaderForegroundColor() {
		return headerForegroundColor;
	}

	public void setHeaderForegroundColor(Color headerForegroundColor) {
		this.headerForegroundColor = headerForegroundColor;
		view.repaint();
	}

	public double getLightSourceAmbient() {
		return lightSourceAmbient;
	}

	/** Share of undirected light on the tiles: 1 paints them flat, less shades them as cushions. */
	public void setLightSourceAmbient(double lightSourceAmbient) {
		this.lightSourceAmbient = lightSourceAmbient;
		view.repaint();
	}

	public double getLightSourceX() {
		return lightSourceX;
	}

	/** Horizontal position (0..1 of a tile) of the light. */
	public void setLightSourceX(double lightSourceX) {
		this.lightSourceX = lightSourceX;
		view.repaint();
	}

	/** The mouse handling of the view; null removes it. */
	public void setController(TreeMapController controller) {
		if (this.controller != null) {
			this.controller.uninstall();
		}
		this.controller = controller;
		if (controller != null) {
			controller.install();
		}
	}
}
