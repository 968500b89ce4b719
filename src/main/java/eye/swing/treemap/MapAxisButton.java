package eye.swing.treemap;

import com.jidesoft.treemap.TreeMapField;

import eye.swing.common.graph.TimeButton;
import eye.vodel.common.StringVodel;

import java.util.ArrayList;

/**
 * Picks the column a chart of the map's results plots on one of its axes.
 */
public class MapAxisButton extends TimeButton {
	public final StringVodel vodel;
	protected final PickMapSlave slave;

	public MapAxisButton(StringVodel vodel, PickMapSlave slave) {
		super(vodel, null, vodel.getLabel(), null);
		this.vodel = vodel;
		this.slave = slave;
	}

	@Override
	public void addTerms() {
		options = new ArrayList<>();
		for (Object field : slave.view.allDataFields) {
			options.add(((TreeMapField) field).getName());
		}
	}

	@Override
	public boolean run(String name) {
		vodel.setValue(name, true);
		slave.update();
		return true;
	}

	protected String getDefaultLabel() {
		// box is the vodel; the super constructor asks before the field is set
		return box.getLabel();
	}

	@Override
	protected void updateLabel() {
		String value = box.getValue();
		setText(value == null ? getDefaultLabel() : getOptionLabel(value));
	}
}
