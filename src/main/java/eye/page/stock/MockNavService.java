package eye.page.stock;

import java.util.LinkedHashMap;

/**
 * Navigation without a server, for mock pages: no saved records.
 */
public class MockNavService extends NavService {

	@Override
	public void populate() {
		needsUpdate = false;
		toolsNeedsUpdate = false;
	}

	@Override
	protected void init() {
		refs = new LinkedHashMap<>();
	}
}
