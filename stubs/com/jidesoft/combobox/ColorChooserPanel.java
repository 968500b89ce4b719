// Stand-in for JIDE's ColorChooserPanel: only its dialog for picking a color, built on Swing's JColorChooser.
package com.jidesoft.combobox;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JColorChooser;

public final class ColorChooserPanel {

	private ColorChooserPanel() {
	}

	/** @return the chosen color, or the initial color itself if the dialog was cancelled */
	public static Color showColorChooserDialog(Component parent, String title, Color initial) {
		Color chosen = JColorChooser.showDialog(parent, title, initial);
		return chosen != null ? chosen : initial;
	}
}
