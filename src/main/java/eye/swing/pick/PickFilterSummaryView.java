package eye.swing.pick;

import eye.page.stock.PickFilterSummaryVodel;
import eye.swing.strack.PageSummaryView;

/**
 * The title and description of a stock screener.
 */
public class PickFilterSummaryView extends PageSummaryView<PickFilterSummaryVodel> {
}
