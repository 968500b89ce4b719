package eye.swing.common;

/**
 * View of an amount of money.
 */
public class CashBoxView extends NumberView {

}
