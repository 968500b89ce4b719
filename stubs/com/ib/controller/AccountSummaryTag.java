// Stand-in for the IB TWS API's AccountSummaryTag: the account summary values IBService shows.
package com.ib.controller;

public enum AccountSummaryTag {
	TotalCashValue, BuyingPower, GrossPositionValue, EquityWithLoanValue
}
