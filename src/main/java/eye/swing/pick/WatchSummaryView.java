package eye.swing.pick;

import eye.page.stock.FilterSummaryVodel;
import eye.swing.strack.PageSummaryView;

/**
 * The title and description of a watchlist. No vodel of type "WatchSummary" is made in this client (a
 * watchlist's FilterSummaryVodel is drawn by PageSummaryView), so this view is only registered.
 */
public class WatchSummaryView extends PageSummaryView<FilterSummaryVodel> {
}
