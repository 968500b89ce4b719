package eye.swing.stock;

/**
 * The form to change a trade of a portfolio: the order form filled with the trade.
 */
public class UpdateOrderView extends OrderView {

}
