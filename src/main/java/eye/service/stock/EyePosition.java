package eye.service.stock;

import eye.util.DateUtil;
import eye.util.Namable;
import eye.util.UserException;

import java.util.Date;

/**
 * Shares of one ticker held (negative shares: shorted) in one brokerage
 * account. Named by its ticker id.
 */
public class EyePosition extends TickerShares implements Namable {
	public double avgCost;
	public Date start;
	/** set while importing: still unmatched by the brokerage's report */
	public boolean removed;

	private double curPrice = -1;
	private String brokerage;
	private PosType type;

	/** BOUGHT for a long position, SHORTING for a short one */
	public void becomeEnterType() {
		type = shares < 0 ? PosType.SHORTING : PosType.BOUGHT;
	}

	public double getAbsValue() {
		return Math.abs(getValue());
	}

	public String getBrokerage() {
		return brokerage;
	}

	/** the last known price, -1 when unknown */
	public double getCurPrice() {
		return curPrice;
	}

	public String getLabel() {
		TickerService.Ticker ticker = getTicker();
		return ticker == null ? tickerId : ticker.getSymbol();
	}

	@Override
	public String getName() {
		return tickerId;
	}

	/** percent gained since bought (for a short, since shorted) */
	public double getNetGain() {
		if (avgCost == 0 || curPrice < 0) {
			return 0;
		}
		double gain = (curPrice - avgCost) / avgCost * 100;
		return isLong() ? gain : -gain;
	}

	public PosType getPositionType() {
		if (type == null) {
			becomeEnterType();
		}
		return type;
	}

	/** shares at the current price (at cost while no price is known) */
	public double getValue() {
		double price = curPrice < 0 ? avgCost : curPrice;
		return shares * price;
	}

	public boolean isLong() {
		return shares >= 0;
	}

	/** entered today */
	public boolean isNew() {
		return start != null && DateUtil.isToday(start);
	}

	public boolean isVirtual() {
		return PositionService.isVirtualBrokerage(brokerage);
	}

	public void setBrokerage(String brokerage) {
		this.brokerage = brokerage;
	}

	public void setCurPrice(double curPrice) {
		this.curPrice = curPrice;
	}

	public void setPositionType(PosType type) {
		this.type = type;
	}

	public void setTicker(String tickerId) {
		this.tickerId = tickerId;
	}

	@Override
	public String toString() {
		return "Position[" + tickerId + " " + shares + " @" + avgCost + " in " + brokerage + "]";
	}

	public void validate() {
		if (tickerId == null) {
			throw new UserException("A position needs a ticker", false);
		}
		if (shares == 0) {
			throw new UserException("A position of " + getLabel() + " needs shares", false);
		}
		if (!(avgCost > 0)) {
			throw new UserException("A position of " + getLabel() + " needs a cost", false);
		}
	}
}
