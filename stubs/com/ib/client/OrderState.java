// Stand-in for the IB TWS API's OrderState: the state of an open order as reported with it.
package com.ib.client;

public class OrderState {

	private final OrderStatus status;

	public OrderState(OrderStatus status) {
		this.status = status;
	}

	public OrderStatus status() {
		return status;
	}

	@Override
	public String toString() {
		return "OrderState[" + status + "]";
	}
}
