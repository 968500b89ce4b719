// Stand-in for Synthetica's Standard look and feel: the Metal-based Synthetica stand-in under the Standard name.
package de.javasoft.plaf.synthetica;

public class SyntheticaStandardLookAndFeel extends SyntheticaLookAndFeel {

	public SyntheticaStandardLookAndFeel() {
	}

	@Override
	public String getName() {
		return "Synthetica Standard";
	}

	@Override
	public String getID() {
		return "SyntheticaStandard";
	}
}
