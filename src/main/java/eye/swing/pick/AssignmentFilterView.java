package eye.swing.pick;

import eye.page.stock.PickFilterPage;

/**
 * A screener given as a class assignment. No page of type "AssignmentFilter" is made in this client, so this
 * view is only registered; it draws the page as any screener.
 */
public class AssignmentFilterView extends PickFilterView<PickFilterPage> {
}
