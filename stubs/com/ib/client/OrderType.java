// Stand-in for the IB TWS API's OrderType: market and limit orders.
package com.ib.client;

public enum OrderType {
	MKT, LMT
}
