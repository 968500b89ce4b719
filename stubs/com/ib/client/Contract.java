// Stand-in for the IB TWS API's Contract: what is traded (symbol, security type, exchanges, currency).
package com.ib.client;

/**
 * Keeps only five fields; the IB API Contract also has conid, expiry, strike, right, multiplier
 * and more.
 */
public class Contract {

	private String symbol;
	private Types.SecType secType;
	private String exchange;
	private String currency;
	private String primaryExch;

	public String symbol() {
		return symbol;
	}

	public void symbol(String symbol) {
		this.symbol = symbol;
	}

	public Types.SecType secType() {
		return secType;
	}

	public void secType(Types.SecType secType) {
		this.secType = secType;
	}

	public String exchange() {
		return exchange;
	}

	public void exchange(String exchange) {
		this.exchange = exchange;
	}

	public String currency() {
		return currency;
	}

	public void currency(String currency) {
		this.currency = currency;
	}

	public String primaryExch() {
		return primaryExch;
	}

	public void primaryExch(String primaryExch) {
		this.primaryExch = primaryExch;
	}

	@Override
	public String toString() {
		return symbol + " " + secType + " " + exchange + "/" + primaryExch + " " + currency;
	}
}
