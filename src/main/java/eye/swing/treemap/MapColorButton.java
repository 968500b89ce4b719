package eye.swing.treemap;

import eye.EyeConstants;
import eye.vodel.common.StringVodel;

/**
 * Picks the column that colors the points of the scatter chart, or none.
 */
public class MapColorButton extends MapAxisButton {

	public MapColorButton(StringVodel vodel, PickMapSlave slave) {
		super(vodel, slave);
	}

	@Override
	public void addTerms() {
		super.addTerms();
		options.add(0, EyeConstants.UNUSED);
	}

	@Override
	public String getOptionLabel(String option) {
		if (EyeConstants.UNUSED.equals(option)) {
			return "no color";
		}
		return super.getOptionLabel(option);
	}

	@Override
	protected String getDefaultLabel() {
		return "color by";
	}
}
