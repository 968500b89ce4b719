/*
 * A button offering four regression choices for the scatter chart; picking one updates the chart's
 * slave.
 */
package eye.swing.treemap;

import eye.swing.common.graph.TimeButton;
import eye.vodel.common.StringVodel;

import java.util.Arrays;

/**
 * Picks the regression line drawn through the scatter chart.
 */
public class RegressionButton extends TimeButton {
	private final PickMapSlave slave;

	public RegressionButton(StringVodel vodel, PickMapSlave slave) {
		super(vodel, Arrays.asList("none", "linear", "quadratic", "cubic"), "regression", null);
		this.slave = slave;
	}

	@Override
	public String getOptionLabel(String option) {
		// For example, "cubic" shows as "cubic regression" and "none" shows as "no regression".
		return "none".equals(option) ? "no regression" : option + " regression";
	}

	@Override
	public boolean run(String option) {
		super.run(option);
		// After TimeButton's own handling of the choice, asks the slave to update, as
		// MapAxisButton does.
		slave.update();
		return true;
	}
}
