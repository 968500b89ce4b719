/*
 * Reports production mode when the working directory's absolute path contains ".prod", computed
 * once and cached.
 */
package eye.transfer;

import java.nio.file.Paths;

public class ServerConnectionService extends HttpConnectionService {

	private Boolean isProd;

	@Override
	public boolean isProd() {
		// Null means not yet computed.
		if (isProd == null) {
			isProd = Paths.get(".").toAbsolutePath().toString().contains(".prod");
		}
		return isProd;
	}

}
