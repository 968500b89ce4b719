// Stand-in for the IB TWS API's Types: the order actions and security types IBService uses.
package com.ib.client;

public final class Types {

	private Types() {
	}

	public enum Action {
		BUY, SELL
	}

	public enum SecType {
		STK
	}
}
