/*
 * Keeps a page's trail of links to earlier pages and moves between pages along it. Going forward
 * copies this trail, appends a link to the current page, mothballs the current page and runs the
 * child with the new trail. Going back gives the target page the links before it, then restores or
 * reruns that page. A value-change handler added during normalization turns a chosen crumb into a
 * goBackTo, once the current page agrees to be left.
 */
package eye.vodel.common.screen;

import eye.page.stock.HasAccountPage;
import eye.page.stock.NavService;
import eye.util.logging.Log;
import eye.vodel.HasValueVodel;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

import java.util.ArrayList;
import java.util.List;

/**
 * a simple list of page links, shown as bread crumbs.
 * */
@SuppressWarnings("serial")
public class BreadCrumbsVodel extends HasValueVodel<PageLinkVodel> {


	public BreadCrumbsVodel() {
		setReadOnly(true);
		setLocal(true);
	}

	@Override
	public void add(int index, Vodel newChild) {
		assert newChild instanceof PageLinkVodel;
		super.add(index, newChild);

	}

	public void copyFrom(PageVodel sibling) {
		setLinks(sibling.crumbs.getChildren());
	}

	/**
	 * The link is named after the page with "Crumb" added, so a page named "orders" gives
	 * "ordersCrumb".
	 */
	public PageLinkVodel create(PageVodel content) {
		PageLinkVodel cur = new PageLinkVodel(content);
		assert content.getLabel() != null;
		cur.setName(content.getName()+"Crumb");
		cur.setLabel(content.getLabel());
		add(cur);
		return cur;
	}

	public PageLinkVodel createPending(String name) {
		PageLinkVodel cur = new PageLinkVodel(name);
		cur.setLabel(name);
		add(cur);
		return cur;
	}

	@Override
	public Children<PageLinkVodel> getChildren() {
		return super.getChildren();
	}

	/**
	 * The last crumb is the page reached just before the one owning this trail.
	 */
	public PageVodel getParentPage() {
		PageLinkVodel child = (PageLinkVodel) getLastChild();
		return child.target;
	}

	public void goBack() {
		PageLinkVodel child = (PageLinkVodel) getLastChild();
		goBackTo(child.target);
	}

	/**
	 * Walks the crumbs, collecting the links before the match. With crumbs [home, list, detail]
	 * and target list, list gets the trail [home].
	 */
	public void goBackTo(PageVodel parentPage) {
		List<PageLinkVodel> prefix;
		try {
			prefix = new ArrayList<PageLinkVodel>();
			for (PageLinkVodel child : getChildren()) {
				if (child.target == parentPage) {
					parentPage.crumbs.setLinks(prefix);
					if (!parentPage.isLive()) {
						Log.severe(new RuntimeException("How did "+parentPage+" becaome dead?"));
						NavService.get().goHome();
						return;
					} else if (parentPage.isRendered()) {
						Env.restorePage(parentPage);
					} else {
						parentPage.run();
					}
					return;
				}
				prefix.add(child);
			}
		} catch (Throwable e) {
			Log.severe(e);
			Env.restorePage(parentPage);
			Env.getRenderingService().report(e);
			return;
		}
		// Reached only when no crumb points at the target page.
		throw new IllegalStateException(parentPage+"was not in my list("+getChildren()+") why was I asked to configure it?");
	}

	public boolean goForwardTo(PageVodel childPage) {
		HasAccountPage child = (HasAccountPage) childPage;
		// An already rendered child comes back as it was, keeping its own crumbs.
		if (childPage.isRendered()) {
			// **KEY PARTS**
			// unseat parent, and restore the child page.
			Env.get().mothballPage();
			Env.restorePage(child);
			return true;
		}

		ArrayList<PageLinkVodel> accum = new ArrayList<PageLinkVodel>();
		for (PageLinkVodel link : getChildren()) {
			accum.add((PageLinkVodel) link.copy());
		}
		PageVodel current = Env.getPage();
		if (current.getClass() == child.getClass() && current.getRecordId() != null
				&& current.getRecordId().equals(child.getRecordId())) {
			// the page's own record opened again takes its place with its crumbs, as a reload does
			child.crumbs.setLinks(accum);
			current.reload(child);
			return true;
		}
		// This last link makes the current page the child's parent crumb.
		PageLinkVodel parentLink = new PageLinkVodel(Env.getPage());
		accum.add(parentLink);
		HasAccountPage parent = (HasAccountPage) Env.getPage();
		Env.get().mothballPage();
		return goForward(child, parent, accum);
	}

	public void goForwardTo(PageVodel vodel, Long id) {
		vodel.setRecordId(id);
		goForwardTo(vodel);
	}

	@Override
	public boolean isAllowed(Vodel v) {
		return v instanceof PageLinkVodel;
	}

	@Override
	public void populate(String toParse) {
	}

	public void teleportTo(HasAccountPage childPage) {
		HasAccountPage source = (HasAccountPage) Env.getPage();
		assert ! source.isHomeFor(childPage);
		HasAccountPage home = NavService.get().getHome();
		ArrayList links = new ArrayList();
		// The child's trail holds only the home page, so this path drops the crumbs that led here.
		links.add(new PageLinkVodel(home));
		Env.killPages(source, home);
		goForward(childPage, home, links);
	}

	public void updateOnReload() {
		for (PageLinkVodel crumb : getChildren()) {
			// Marks each page on the trail so it updates when reloaded.
			crumb.target.updateOnReload = true;
		}
		NavService.get().ensureHome();
	}


	@Override
	protected boolean beginNormalize() {
		super.beginNormalize();

		addValueChangeHandler(e-> {
			if (!isLive()) {
				assert false: "BreadCrums should not be dead when being normalized";
				return;
			}
			PageLinkVodel target = getValue();
			// The selection is reset before navigating, so the list does not stay on the chosen
			// crumb.
			setValue(null, false);
			if (target == null) {
				// nothing selected
			} else if (target.target == null) {
				// link without a target page: nothing to go back to
			} else {
				// Navigation runs only if the current page allows leaving.
				Env.getPage().canLeavePage(() -> goBackTo(target.target));
			}
		});
		return true;
	}

	protected boolean goForward(HasAccountPage childPage,
			HasAccountPage parent,
			ArrayList links) {
		// The trail is set before run, so the page has its crumbs while it starts.
		childPage.crumbs.setLinks(links);
		try {
			childPage.run();
		} catch (Throwable e) {
			Log.warning(e);
			// alert - issue with page instantiation
			parent.doRestore();
			Env.getRenderingService().lazyReport(e);
			return false;
		}
		return true;
	}
	private void setLinks(Iterable<PageLinkVodel> crumbs) {
		// The old links are removed and copies added, so two trails never hold the same link
		// objects.
		getChildren().removeAll(false);
		for (PageLinkVodel crumb : crumbs) {
			PageLinkVodel child = (PageLinkVodel) crumb.copy();
			add(child);
		}
	}
}
