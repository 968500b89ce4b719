package eye.swing.strack;

/**
 * A reference to a trading model. No vodel of type "TradingRef" is made in this client, so this view is only
 * registered; it draws the reference as any {@link RefView}.
 */
public class TradingRefView extends RefView {
}
