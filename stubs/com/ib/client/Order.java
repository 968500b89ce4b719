// Stand-in for the IB TWS API's Order: action, type, limit price and quantity of an order.
package com.ib.client;

public class Order {

	private int orderId;
	private Types.Action action;
	private OrderType orderType;
	/**
	 * Starts at 0 in this stub, whereas an unset limit price in the IB API Order is
	 * Double.MAX_VALUE.
	 */
	private double lmtPrice;
	private Decimal totalQuantity = Decimal.ZERO;

	public int orderId() {
		return orderId;
	}

	public void orderId(int orderId) {
		this.orderId = orderId;
	}

	public Types.Action action() {
		return action;
	}

	public void action(Types.Action action) {
		this.action = action;
	}

	public OrderType orderType() {
		return orderType;
	}

	public void orderType(OrderType orderType) {
		this.orderType = orderType;
	}

	public double lmtPrice() {
		return lmtPrice;
	}

	public void lmtPrice(double lmtPrice) {
		this.lmtPrice = lmtPrice;
	}

	public Decimal totalQuantity() {
		return totalQuantity;
	}

	public void totalQuantity(Decimal totalQuantity) {
		this.totalQuantity = totalQuantity;
	}

	@Override
	public String toString() {
		return "Order[" + orderId + " " + action + " " + totalQuantity + " " + orderType
				+ (orderType == OrderType.LMT ? " @" + lmtPrice : "") + "]";
	}
}
