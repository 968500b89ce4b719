/*
 * Gathers stock screener references for a batch job by walking the leaves of the navigation tree.
 * gatherCandidates either relies on a keyword search or switches to super-admin mode, pushes
 * filterLevel to NavService and eagerly updates it. collectScreeners then keeps pickFilter leaves,
 * skips refs the job already has cached, sets each ref's owning account and passes new refs to
 * add(). A LinkedHashSet removes duplicate refs while keeping tree order for the log.
 */
package eye.client.batch;

import eye.page.stock.EyeRef;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.page.stock.NavTreeVodel;
import eye.service.AuthService;
import eye.service.ServiceUtil;
import eye.transfer.EyeType;
import eye.util.StringUtil;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.page.Env;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

import javax.swing.tree.DefaultMutableTreeNode;

import org.kohsuke.args4j.Option;

public class ScreenerCollector extends Collector{

	@Option(name = "-filter", usage = "keyword filter for which screeners to match")
	public String filter = null;
	@Option(name = "-filterLevel", usage = "global filter level to match, used StrategyContentInfo")
	public String filterLevel = null;
	
	@Override
	public void gatherCandidates(ClientJob job) {
		// At least one option must be set, but this is only checked when assertions are enabled.
		assert filterLevel != null || filter != null;
		// use server filter first to narrow down what is sent over the line
		if (filter != null) {
			collectScreeners(job);
		} else {
			// With no keyword, the level goes to NavService and the tree is refreshed eagerly, so
			// the server narrows what the walk below sees.
			AuthService.get().superAdminMode=true;
			NavService service = ServiceUtil.getService(NavService.class);
			service.filterLevel = filterLevel;
			NavService.get().eagerUpdate();
		}

		collectScreeners(job);

	}

	private void collectScreeners(ClientJob job) {
		NavTreeVodel home = NavService.get().ensureHome();
		home.updateSearch(filter, false, false);
		Iterator<LoadTreeVodel.LoadNode> iter = home.root.leafIterator();
		HashSet<EyeRef> found = new LinkedHashSet<EyeRef>();
		while (iter.hasNext()) {
			ControlNode n = iter.next();
		
			// Inclusion flags from updateSearch only count for a non-empty keyword; with a null or
			// empty filter every leaf is considered.
			if (StringUtil.hasContent(filter) && !n.isIncluded()) {
				// this is part of a subtree and not included
				continue;
			}
			if (n.getType() == EyeType.pickFilter
					&& n instanceof LoadTreeVodel.LoadNode) {
				LoadTreeVodel.LoadNode node = (LoadTreeVodel.LoadNode) n;
				final EyeRef ref = node
						.createRefWithLabel();
					// don't reload if already loaded from cache
					if (job.isCached(ref)) {
						continue;
					}

				try {
					// The user's own screeners are recorded under the job's account.
					if (node.isMine()) {
						ref.recordAccount= job.account;
					} else {
						
						// the owning account is the top-level folder below the root
						ControlNode parent = (ControlNode) node.getParent();
						// Climbs until the parent's parent is the root, so the result is the
						// top-level folder; root > acct > folder > leaf yields "acct".
						while (!((DefaultMutableTreeNode) parent.getParent())
								.isRoot()) {
							parent = (ControlNode) parent.getParent();
						}
						ref.recordAccount=parent.getName();
						// Folders named exactly "Examples" or containing "Support" are skipped.
						if (ref.recordAccount != null
								&& (ref.recordAccount.equals("Examples") ||
										ref.recordAccount.contains("Support"))) {
							continue;
						}
						
					}
				

					
					if ( !found.contains(ref)) {
						found.add(ref);
						add(ref);
					}
				} catch (Throwable e) {
					Log.warning(e);
				}
			}
		}
		// Outside production the full list of refs is logged as well as the count.
		if (!Env.get().getConnectionService().isProd())
			Log.info("Collected " + found.size() + " Stock Screeners using filter "+filterLevel + 
					"\n"+ListUtil.toPrettyString(new ArrayList(found)));
		else
		Log.info("Collected " + found.size() + " Stock Screeners using filter "+filterLevel);
	}

}
