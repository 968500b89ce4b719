package eye.swing.treemap;

import eye.swing.pick.WatchMapPopup;

import java.util.Map;

/**
 * The map of the home page's holdings (a WatchMapVodel of type "HoldingMap"): the stocks of all the user's
 * watchlists, so a signal on a tile goes to the tile's own watchlist (its Watchlist and Watchlist_Label columns).
 */
public class HoldingMapView extends WatchMapView {

	@Override
	public String getWatchlistLabel(Object key) {
		Object label = getSelected("Watchlist_Label");
		return label == null ? super.getWatchlistLabel(key) : label.toString();
	}

	@Override
	protected ResultPopup createPopup() {
		return new WatchMapPopup(this) {
			@Override
			protected Long getWatchlistId() {
				Object id = getSelected("Watchlist");
				return id instanceof Number ? ((Number) id).longValue() : null;
			}

			@Override
			protected String getWatchlistLabel() {
				return HoldingMapView.this.getWatchlistLabel(null);
			}
		};
	}

	/** the value of the column in the selected tile's row */
	private Object getSelected(String column) {
		Object row = getVodel() == null ? null : getVodel().getValue();
		return row instanceof Map ? ((Map<?, ?>) row).get(column) : null;
	}
}
