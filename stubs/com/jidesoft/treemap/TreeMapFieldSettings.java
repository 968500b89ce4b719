// Stand-in for JIDE TreeMap's TreeMapFieldSettings: colour map, aggregation, ordering, header font and tool-tip use of a field; unset values come from the default settings.
package com.jidesoft.treemap;

import com.jidesoft.colormap.MutableColorMap;

import java.awt.Font;

public class TreeMapFieldSettings {
	private final TreeMapSettings owner;
	private final TreeMapFieldSettings defaults;
	MutableColorMap colorMap;
	private Aggregation aggregation;
	private Ordering ordering;
	private Font headerFont;
	private Boolean showPopup;

	TreeMapFieldSettings(TreeMapSettings owner, TreeMapFieldSettings defaults) {
		this.owner = owner;
		this.defaults = defaults;
	}

	public MutableColorMap getColorMap() {
		return colorMap != null || defaults == null ? colorMap : defaults.getColorMap();
	}

	public void setColorMap(MutableColorMap colorMap) {
		this.colorMap = colorMap;
		owner.changed(false);
	}

	public Aggregation getAggregation() {
		return aggregation != null || defaults == null ? aggregation : defaults.getAggregation();
	}

	public void setAggregation(Aggregation aggregation) {
		this.aggregation = aggregation;
		owner.changed(false);
	}

	public Ordering getOrdering() {
		return ordering != null || defaults == null ? ordering : defaults.getOrdering();
	}

	public void setOrdering(Ordering ordering) {
		this.ordering = ordering;
		owner.changed(true);
	}

	public Font getHeaderFont() {
		return headerFont != null || defaults == null ? headerFont : defaults.getHeaderFont();
	}

	public void setHeaderFont(Font headerFont) {
		this.headerFont = headerFont;
		owner.changed(true);
	}

	/** Whether the default tool-tip lists this field. */
	public boolean isShowPopup() {
		return showPopup != null ? showPopup : defaults == null || defaults.isShowPopup();
	}

	public void setShowPopup(boolean showPopup) {
		this.showPopup = showPopup;
	}

	void reset(MutableColorMap colorMap, Aggregation aggregation, Ordering ordering) {
		this.colorMap = colorMap;
		this.aggregation = aggregation;
		this.ordering = ordering;
		headerFont = null;
		showPopup = null;
	}
}
