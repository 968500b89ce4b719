// Stand-in for JIDE Charts' LegendItem: one entry of a Legend (a component, usually an icon, and a label).
package com.jidesoft.chart;

import java.awt.Component;

public interface LegendItem<T, S> {
	Component getComponent();

	T getItem();

	String getLabel();

	S getSource();
}
