package eye.service.stock;

/**
 * Shares of one ticker (negative shares: shorted), the common part of orders and positions.
 */
public abstract class TickerShares {
	protected String tickerId;
	protected double shares;

	public double getShares() {
		return shares;
	}

	public TickerService.Ticker getTicker() {
		return TickerService.get().getTickerById(tickerId);
	}

	public String getTickerId() {
		return tickerId;
	}

	public void setShares(double shares) {
		this.shares = shares;
	}
}
