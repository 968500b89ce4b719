// Stand-in for the IB TWS API's ApiConnection: only its ILogger, which receives the text of messages to and from the gateway.
package com.ib.controller;

public final class ApiConnection {

	private ApiConnection() {
	}

	public interface ILogger {

		void log(String message);
	}
}
