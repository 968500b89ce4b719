// Stand-in for JIDE's SyntheticaCustomizer: gives JIDE components the font set on the (stand-in) Synthetica look.
package com.jidesoft.plaf.synthetica;

import java.awt.Font;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import com.jidesoft.plaf.LookAndFeelFactory;

import de.javasoft.plaf.synthetica.SyntheticaLookAndFeel;

public class SyntheticaCustomizer implements LookAndFeelFactory.UIDefaultsCustomizer {

	@Override
	public void customize(UIDefaults defaults) {
		Font font = SyntheticaLookAndFeel.getFont();
		if (font == null || !(UIManager.getLookAndFeel() instanceof SyntheticaLookAndFeel))
			return;
		for (Object key : defaults.keySet().toArray()) {
			if (key instanceof String) {
				String k = (String) key;
				if ((k.startsWith("Jide") || k.startsWith("DockableFrame")) && k.toLowerCase().endsWith("font"))
					defaults.put(k, new FontUIResource(font));
			}
		}
	}
}
