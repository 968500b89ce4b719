package eye.vodel.common.screen;

import eye.vodel.Vodel;
import eye.vodel.page.PageVodel;

/**
 * A link (bread crumb) to a page the user came through.
 */
public class PageLinkVodel extends Vodel {

	/** the page linked to; null for a link to a page still to come */
	public PageVodel target;

	public PageLinkVodel(PageVodel target) {
		setLocal(true);
		this.target = target;
		setLabel(target.getLabel());
	}

	/** a link to a page that does not exist yet */
	public PageLinkVodel(String name) {
		setLocal(true);
		setName(name);
	}
}
