/*
 * Shows the user's saved work as a tree; loading a node opens it through NavService once the
 * current page lets it go. The context menu is built per click from the node and the refs that
 * collectMine gathers of the user's own items at or under it, and every rename, copy, move and
 * delete acts on those refs. askName is the shared dialog that hands on a trimmed, non-empty name.
 */
package eye.swing.stock;

import eye.page.stock.EyeRef;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.page.stock.NavTreeVodel;
import eye.swing.S;
import eye.swing.common.AbstractNameDialog;
import eye.swing.common.screen.controltree.LoadTreeView;
import eye.swing.menu.EyeMenuItem;
import eye.swing.menu.EyePopupMenu;
import eye.util.StringUtil;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

/**
 * The Explorer: the user's saved work; firing an item opens it. Its context menu renames, copies, moves and
 * deletes the user's own items, or whole folders of them.
 */
public class NavTreeView extends LoadTreeView<NavTreeVodel> {

	@Override
	protected void onLoad(final LoadTreeVodel.LoadNode node) {
		// goForward is handed to canLeavePage rather than called here, so the current page decides
		// when it runs.
		Env.getPage().canLeavePage(() -> NavService.get().goForward(node));
	}

	@Override
	protected EyePopupMenu popupMenu(ControlNode target) {
		if (!(target instanceof LoadTreeVodel.LoadNode)) {
			return null;
		}
		final LoadTreeVodel.LoadNode node = (LoadTreeVodel.LoadNode) target;
		final ArrayList<EyeRef> refs = new ArrayList<>();
		// Gathered once when the menu is built, so the actions act on the items as they were when
		// the menu opened.
		collectMine(node, refs);
		EyePopupMenu menu = new EyePopupMenu();
		if (!node.isFolder()) {
			menu.add(new EyeMenuItem("Open") {
				@Override
				public void actionPerformed(ActionEvent e) {
					onLoad(node);
				}
			});
			if (!node.isMine()) {
				return menu;
			}
			menu.add(new EyeMenuItem("Rename") {
				@Override
				public void actionPerformed(ActionEvent e) {
					askName("Rename " + node.getName(), node.getName(),
							name -> NavService.get().rename(node, name));
				}
			});
		} else {
			// A folder holding none of the user's items gets no menu.
			if (refs.isEmpty()) {
				return null;
			}
			menu.add(new EyeMenuItem("Rename folder") {
				@Override
				public void actionPerformed(ActionEvent e) {
					askName("Rename the folder " + node.path, node.path,
							name -> NavService.get().groupRename(node.path, name, refs));
				}
			});
		}
		// For a single item the refs hold just that node, which is the user's own by now; for a
		// folder, every item of the user's beneath it.
		menu.add(new EyeMenuItem("Copy") {
			@Override
			public void actionPerformed(ActionEvent e) {
				NavService.get().groupCopy(refs);
			}
		});
		menu.add(new EyeMenuItem("Move to folder") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The folder defaults to the node's current path; ':' separates folder levels.
				askName("Move " + node.getName() + " to the folder (folders separated by ':')", node.path,
						name -> NavService.get().groupMove(name, refs));
			}
		});
		menu.add(new EyeMenuItem("Delete") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The count comes from refs: a folder with 3 of the user's items reads "the folder
				// X and its 3 items"; items not the user's are not counted.
				String what = node.isFolder() ? "the folder " + node.getName() + " and its " + refs.size() + " items"
						: node.getName();
				if (JOptionPane.showConfirmDialog(S.frame, "Delete " + what + "?", "Delete",
						JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
					return;
				}
				if (node.isFolder()) {
					NavService.get().deleteGroup(refs);
				} else {
					NavService.get().deleteNode(node);
				}
			}
		});
		return menu;
	}

	/** the user's own items at or under the node */
	private static void collectMine(LoadTreeVodel.LoadNode node, ArrayList<EyeRef> refs) {
		// A leaf is added only if it is the user's; a folder descends only into children that are
		// LoadNodes.
		if (!node.isFolder()) {
			if (node.isMine()) {
				refs.add(node.createRef());
			}
			return;
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			if (node.getChildAt(i) instanceof LoadTreeVodel.LoadNode) {
				collectMine((LoadTreeVodel.LoadNode) node.getChildAt(i), refs);
			}
		}
	}

	private static void askName(String description, String current, Consumer<String> then) {
		AbstractNameDialog dialog = new AbstractNameDialog(description, description) {
			@Override
			protected boolean run() {
				String name = this.name.getText();
				if (StringUtil.isEmpty(name)) {
					report("Please give a name");
					return false;
				}
				then.accept(name.trim());
				return true;
			}

			@Override
			protected javax.swing.JComponent createContent() {
				javax.swing.JComponent content = super.createContent();
				// The current name is filled in after super builds the name field.
				name.setText(current);
				return content;
			}
		};
		dialog.display();
	}

}
