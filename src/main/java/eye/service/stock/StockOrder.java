package eye.service.stock;

/**
 * A trade recorded in the simulator. New orders have no id yet.
 */
public abstract class StockOrder extends AbstractOrder {
	public Long orderId;
	public boolean pending;

	@Override
	public boolean isPending() {
		return pending;
	}
}
