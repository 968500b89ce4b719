package eye.swing.strack;

/**
 * Draws the summary of stock picks and trading models (a StrackSummaryVodel); it is a
 * {@link StockPickSummaryView}, so a pick opened from results can step through them.
 */
public class StrackSummaryView extends StockPickSummaryView {
}
