/*
 * Rebuilds the Explorer tree from the server's home table: each row becomes a LoadNode under its
 * folder path and keeps the metaData of the node NavService held for the same id. The new
 * id-to-node map replaces NavService's refs, and then the view reloads on the event thread.
 */
package eye.page.stock;

import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.logging.Log;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.service.RenderingService;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Explorer: every record the user can open, by folder.
 */
public class NavTreeVodel extends LoadTreeVodel {

	public NavTreeVodel() {
		setLabel("Explorer");
		searchHint = "Search your screeners, watchlists and formulas";
		setToolTip("<h2>Your saved work.</h2>Double click to open an item.");
	}

	/**
	 * rebuilds the tree from the home table of the server and hands the items
	 * to the NavService by id
	 */
	public void populate(EyeTable home) {
		// A column missing by name falls back to a fixed position. For example, a six-column table
		// without an "account" header reads account from column 5, while a five-column one gets -1
		// and leaves account null.
		int pathCol = column(home, "path", 0);
		int labelCol = column(home, "label", 1);
		int descCol = column(home, "description", 2);
		int idCol = column(home, "id", 3);
		int typeCol = column(home, "type", 4);
		int accountCol = column(home, "account", 5);

		LinkedHashMap<Long, LoadNode> refs = new LinkedHashMap<>();
		Map<String, ControlNode> folders = new HashMap<>();
		root.removeAllChildren();
		for (int i = 0; i < home.getRowCount(); i++) {
			// A row that fails, such as one with an unknown type name, is logged and skipped, and
			// the remaining rows are still added.
			try {
				Object rawId = home.getValueAt(i, idCol);
				Long id = rawId == null ? null : ((Number) rawId).longValue();
				EyeType type = EyeType.valueOf((String) home.getValueAt(i, typeCol));
				String path = (String) home.getValueAt(i, pathCol);
				String account = accountCol < 0 ? null : (String) home.getValueAt(i, accountCol);
				LoadNode node = new LoadNode(id, (String) home.getValueAt(i, labelCol), path,
						(String) home.getValueAt(i, descCol), type, account);
				// This carries over the backtest summary so it survives the rebuild.
				LoadNode old = NavService.get().refs == null ? null : NavService.get().refs.get(id);
				if (old != null) {
					node.metaData = old.metaData;
				}
				ensureFolder(root, path, folders).add(node);
				refs.put(id, node);
			} catch (Throwable e) {
				Log.severe("Could not read home row " + i, e);
			}
		}
		// The map is swapped only after every row is read, so the lookups above still see the
		// previous map.
		NavService.get().refs = refs;
		// the Explorer's tree view refreshes only on the event thread
		RenderingService.runOnEventThread(() -> {
			getSource().reload();
			refresh(VodelRefreshEvent.DATA);
		}, true);
	}

	private static int column(EyeTable table, String name, int fallback) {
		int col = table.findColumn(name);
		// A negative col here means the name was not found, and it is returned as is when the
		// fallback is also out of range.
		if (col < 0 && fallback < table.getColumnCount()) {
			return fallback;
		}
		return col;
	}
}
