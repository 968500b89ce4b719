// Stand-in for the IB TWS API's OrderStatus: the order states IBService reacts to.
package com.ib.client;

public enum OrderStatus {
	Submitted, Filled, PendingCancel, ApiCancelled, Inactive
}
