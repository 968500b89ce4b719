package eye.swing.treemap;

import com.jidesoft.interval.Interval;
import com.jidesoft.palette.Palette;

import eye.service.stock.Signal;
import eye.swing.ColorService;
import eye.transfer.EyeTableModel;

import java.awt.Color;

/**
 * Colors the tiles of a watchlist map by row id: stocks with a buy or sell signal get the pending colors, the
 * others the color of their score.
 */
public class WatchColorMap extends EyeSimpleColorMap {
	private final WatchMapView view;

	public WatchColorMap(WatchMapView view, Interval interval, Palette palette) {
		super(interval, palette);
		this.view = view;
		setNullColor(ColorService.lightGray);
	}

	@Override
	public Color getColor(Object id) {
		assert !dead;
		EyeTableModel source = view.getSource();
		if (id == null || source == null || source.getTable() == null) {
			return getNullColor();
		}
		Object[] row = source.getTable().getRowById(id);
		if (row == null) {
			return getNullColor();
		}
		if (source.containsColumn("action")) {
			Object action = row[source.findColumn("action")];
			if (action != null) {
				Signal signal = Signal.parse((String) action);
				if (signal == Signal.buy) {
					return ColorService.Label.PENDING_BUY;
				} else if (signal == Signal.sell) {
					return ColorService.Label.PENDING_SELL;
				}
			}
		}
		if (!source.containsColumn("score")) {
			return getNullColor();
		}
		return super.getColor(row[source.findColumn("score")]);
	}
}
