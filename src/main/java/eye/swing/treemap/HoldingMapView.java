package eye.swing.treemap;

/**
 * A map of holdings. No vodel of type "HoldingMap" is made in this client (the home page's holdings are a
 * WatchMapVodel), so this view is only registered; it draws the map as a {@link WatchMapView}.
 */
public class HoldingMapView extends WatchMapView {
}
