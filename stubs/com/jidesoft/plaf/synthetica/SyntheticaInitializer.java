// Stand-in for JIDE's SyntheticaInitializer: gives JIDE components their colors from the (stand-in) Synthetica look when it is in use.
package com.jidesoft.plaf.synthetica;

import java.awt.Color;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

import com.jidesoft.plaf.LookAndFeelFactory;

import de.javasoft.plaf.synthetica.SyntheticaLookAndFeel;

public class SyntheticaInitializer implements LookAndFeelFactory.UIDefaultsInitializer {

	@Override
	public void initialize(UIDefaults defaults) {
		if (!(UIManager.getLookAndFeel() instanceof SyntheticaLookAndFeel))
			return;
		// dockable frame title bars take the look's dark control colors, so light title text stays readable
		putIfAbsent(defaults, "DockableFrame.activeTitleBackground", SyntheticaLookAndFeel.getPrimaryControlDarkShadow());
		putIfAbsent(defaults, "DockableFrame.inactiveTitleBackground", SyntheticaLookAndFeel.getControlDarkShadow());
		putIfAbsent(defaults, "DockableFrame.background", SyntheticaLookAndFeel.getControl());
	}

	private static void putIfAbsent(UIDefaults defaults, String key, Color color) {
		if (defaults.get(key) == null && color != null)
			defaults.put(key, new ColorUIResource(color));
	}
}
