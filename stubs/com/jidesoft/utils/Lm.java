// Stand-in for JIDE's licence check com.jidesoft.utils.Lm: no licensed JIDE product is present, so no key is ever accepted; it logs that once.
package com.jidesoft.utils;

import java.util.logging.Logger;

public final class Lm {

	private static boolean reported;

	private Lm() {
	}

	/** never verifies: records (in the log, once) that the JIDE licence for the company and product is not verified */
	public static synchronized void verifyLicense(String company, String product, String key) {
		// Ignores the key, which JIDE checks.
		if (reported)
			return;
		reported = true;
		Logger.getLogger(Lm.class.getName()).warning("JIDE licence for \"" + product + "\" of \"" + company
				+ "\" is not verified: this build uses stand-ins for the JIDE products, which accept no licence key");
	}
}
