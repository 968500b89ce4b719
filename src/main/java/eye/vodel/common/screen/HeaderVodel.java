package eye.vodel.common.screen;

import eye.vodel.Vodel;

/**
 * The heading of a page; its label names the kind of page (e.g. "Stock Screener").
 */
public class HeaderVodel extends Vodel {

	public HeaderVodel() {
		setLocal(true);
	}
}
