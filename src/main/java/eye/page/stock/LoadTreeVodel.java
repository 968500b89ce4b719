package eye.page.stock;

import eye.service.AuthService;
import eye.transfer.EyeType;
import eye.util.event.HandlerRegistration;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.event.ValueChangeEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A tree of saved records, grouped in folders, from which one is picked to be
 * opened or loaded.
 */
public class LoadTreeVodel extends ControlTreeVodel {

	/** optional search text the tree starts with */
	public String filter;

	private LoadNode value;

	public LoadTreeVodel() {
		searchHint = "Search";
	}

	public HandlerRegistration addValueChangeHandler(ValueChangeEvent.ValueChangeHandler handler) {
		return addHandler(handler, ValueChangeEvent.ValueChangeHandler.class);
	}

	/**
	 * copies the items of the given type, with their folders, into target.
	 * 
	 * @param accept
	 *            decides which items and folders are copied; null takes all
	 */
	public void copy(ControlTreeVodel target, EyeType type, Predicate<LoadNode> accept) {
		copyChildren(root, target.root, target, type, accept);
	}

	/** the picked item, null if none */
	public LoadNode getValue() {
		return value;
	}

	public void setValue(LoadNode node, boolean userInput) {
		LoadNode old = value;
		value = node;
		if (old != node) {
			fireEvent(new ValueChangeEvent<LoadNode>(old, node, userInput));
		}
	}

	/** the folder node of the given path (folders separated by ':'), created if needed */
	protected ControlNode ensureFolder(ControlNode parent, String path, Map<String, ControlNode> folders) {
		if (path == null || path.trim().isEmpty()) {
			return parent;
		}
		ControlNode folder = folders.get(path);
		if (folder == null) {
			int split = path.lastIndexOf(':');
			ControlNode above = split < 0 ? parent : ensureFolder(parent, path.substring(0, split).trim(), folders);
			String name = split < 0 ? path.trim() : path.substring(split + 1).trim();
			folder = new LoadNode(null, name, path, "", null, null);
			above.add(folder);
			folders.put(path, folder);
		}
		return folder;
	}

	private boolean copyChildren(ControlNode from, ControlNode to, ControlTreeVodel target, EyeType type,
			Predicate<LoadNode> accept) {
		boolean copied = false;
		for (int i = 0; i < from.getChildCount(); i++) {
			if (!(from.getChildAt(i) instanceof LoadNode)) {
				continue;
			}
			LoadNode child = (LoadNode) from.getChildAt(i);
			if (accept != null && !accept.test(child)) {
				continue;
			}
			if (child.isFolder()) {
				LoadNode folder = child.copyNode();
				if (copyChildren(child, folder, target, type, accept)) {
					addTo(target, to, folder);
					copied = true;
				}
			} else if (child.getType() == type) {
				addTo(target, to, child.copyNode());
				copied = true;
			}
		}
		return copied;
	}

	private void addTo(ControlTreeVodel target, ControlNode parent, ControlNode node) {
		if (parent == target.root) {
			target.addNode(node);
		} else {
			parent.add(node);
		}
	}

	/**
	 * A saved record, or a folder of them (id null).
	 */
	public static class LoadNode extends ControlNode {

		public Long id;

		/** the folders above the item, separated by ':' */
		public String path;

		/** html summary of the record's last backtest, if any */
		public String metaData;

		/** true for records used internally by other records */
		public boolean internal;

		/** the account owning the record */
		public String account;

		private final EyeType recordType;

		public LoadNode(Long id, String label, String path, String description, EyeType type, String account) {
			super(Style.actionRoot, label, label, description == null ? "" : description);
			this.id = id;
			this.path = path == null ? "" : path;
			this.recordType = type;
			this.account = account;
			internal = this.path.contains("Internal") || getDescription().contains("Used Internally");
			if (type != null) {
				setType(type);
			}
			createSearchText();
		}

		/** a detached copy, without children */
		public LoadNode copyNode() {
			LoadNode copy = new LoadNode(id, getName(), path, getDescription(), recordType, account);
			copy.metaData = metaData;
			return copy;
		}

		public EyeRef createRef() {
			EyeRef ref = new EyeRef(recordType);
			ref.recordId = id;
			ref.recordLabel = getName();
			ref.recordName = getName();
			ref.recordDescription = getDescription();
			ref.recordAccount = account;
			return ref;
		}

		/** points the reference vodel at this node */
		public void update(RefVodel ref) {
			ref.setValue(createRef(), false);
		}

		/** a reference whose label includes the folders */
		public EyeRef createRefWithLabel() {
			EyeRef ref = createRef();
			if (!path.isEmpty()) {
				ref.recordLabel = path + ":" + getName();
			}
			return ref;
		}

		@Override
		public EyeType getType() {
			return recordType;
		}

		public boolean isFolder() {
			return id == null;
		}

		/** true if the record belongs to the logged in user */
		public boolean isMine() {
			return account != null && AuthService.get() != null
					&& account.equalsIgnoreCase(AuthService.get().getUserName());
		}

		@Override
		public String toHandle() {
			return getName() + (id == null ? "" : "[" + id + "]");
		}
	}
}
