package eye.swing.treemap;

import eye.swing.common.graph.TimeButton;
import eye.vodel.common.StringVodel;

import java.util.Arrays;

/**
 * Sizes the pie segments by the number of stocks or by the dollars invested in them.
 */
public class WeightByButton extends TimeButton {
	public static final String COUNT = "count";
	public static final String VALUE = "value";
	private final PickMapSlave slave;

	public WeightByButton(StringVodel vodel, PickMapSlave slave) {
		super(vodel, Arrays.asList(COUNT, VALUE), "weight by count", null);
		this.slave = slave;
	}

	@Override
	public String getOptionLabel(String option) {
		return VALUE.equals(option) ? "weight by dollars" : "weight by count";
	}

	public boolean isWeightByCount() {
		return !VALUE.equals(box.getValue());
	}

	@Override
	public boolean run(String option) {
		super.run(option);
		slave.update();
		return true;
	}
}
