package eye.swing.common.graph;

import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.RealPosition;

import java.awt.Color;

/**
 * A point of a scatter chart; index is the row it was made from.
 */
public class ScatterPoint extends ChartPoint {
	public final ScatterChartModel model;
	/** tooltip heading */
	public String title;
	/** short text drawn beside the point */
	public String label;
	public Color color;
	public int index = -1;

	public ScatterPoint(ScatterChartModel model, double x, double y) {
		this.model = model;
		setX(new RealPosition(x));
		setY(new RealPosition(y));
	}

	@Override
	public String toString() {
		return title != null ? title : label;
	}
}
