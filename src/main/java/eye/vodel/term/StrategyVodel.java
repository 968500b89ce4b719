package eye.vodel.term;

import eye.client.yaml.StrategyDatum;
import eye.page.stock.EditorPage;
import eye.page.stock.StrackPage;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.util.logging.Log;
import eye.vodel.DataVodel;
import eye.vodel.Vodel;
import eye.vodel.VodelVisitor;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * All formulas of an editor page: its children are the root terms (buy, sell, screen, variables...) and the
 * clipboard. It is saved as the record's "strategy".
 */
public class StrategyVodel extends DataVodel {

	/** the term added last, e.g. to focus it */
	public TermVodel lastAdded;

	public final TermClipboardVodel clipboard;

	public final UndoBuffer undoBuffer = new UndoBuffer();

	public StrategyVodel() {
		setName("strategy");
		clipboard = add(new TermClipboardVodel());
	}

	/** the strategy of the current page */
	public static StrategyVodel get() {
		EditorPage page = (EditorPage) Env.getPage();
		return page.strategy;
	}

	/** the root terms, in order */
	public List<RootTermVodel> getRootTerms() {
		List<RootTermVodel> roots = new ArrayList<RootTermVodel>();
		for (Vodel child : this) {
			if (child instanceof RootTermVodel) {
				roots.add((RootTermVodel) child);
			}
		}
		return roots;
	}

	/** all value terms of the formulas and the clipboard */
	public Iterable<ValueTermVodel> getValueTerms() {
		List<Vodel> accum = new ArrayList<Vodel>();
		getChildren().dump(accum, ValueTermVodel.class);
		List<ValueTermVodel> values = new ArrayList<ValueTermVodel>();
		for (Vodel v : accum) {
			values.add((ValueTermVodel) v);
		}
		return values;
	}

	/** the roots holding variables */
	public List<RootTermVodel> getVarRoots() {
		List<RootTermVodel> roots = new ArrayList<RootTermVodel>();
		for (RootTermVodel root : getRootTerms()) {
			if (root.isVarRoot()) {
				roots.add(root);
			}
		}
		return roots;
	}

	/** reads the formulas from their saved (yaml) form */
	@Override
	public void populate(String toParse) {
		EyeData data = (EyeData) EyeRecord.load(toParse);
		if (data.get("strategy") != null) {
			data = (EyeData) data.get("strategy");
		}
		new StrategyDatum().load(this, data);
	}

	@Override
	public String validate() {
		for (RootTermVodel root : getRootTerms()) {
			String message = root.validate();
			if (message != null) {
				return message;
			}
		}
		return null;
	}

	@Override
	protected boolean isAllowed(Vodel child) {
		return child instanceof RootTermVodel || child instanceof TermClipboardVodel;
	}

	/**
	 * Copies of root formulas taken before each edit, to go back to.
	 */
	public class UndoBuffer {
		public int maxSize = 30;

		private final LinkedList<Snapshot> snapshots = new LinkedList<Snapshot>();

		public boolean canUndo() {
			return !snapshots.isEmpty();
		}

		/** keeps a copy of the root formula the term is part of */
		public void takeSnapshot(TermVodel term) {
			RootTermVodel root = term.getRootTerm();
			if (root == null || root.getParent() != StrategyVodel.this || !root.isNormalized()) {
				return;
			}
			HashMap<TermVodel, TermVodel> mapping = new HashMap<TermVodel, TermVodel>();
			List<TermVodel> copies = new ArrayList<TermVodel>();
			for (TermVodel child : root.iter()) {
				copies.add(child.snapshot(mapping));
			}
			snapshots.push(new Snapshot(root, copies));
			while (snapshots.size() > maxSize) {
				snapshots.removeLast();
			}
		}

		/**
		 * Puts back the formula of the last snapshot. References to its variables from elsewhere follow the restored
		 * variables by name. Returns the restored root, or null if there was nothing to undo.
		 */
		public RootTermVodel undo() {
			while (!snapshots.isEmpty()) {
				Snapshot snapshot = snapshots.pop();
				RootTermVodel root = snapshot.root;
				if (!root.isLive() || root.getParent() != StrategyVodel.this) {
					continue;
				}
				List<TermVodel> old = new ArrayList<TermVodel>();
				for (TermVodel child : root.iter()) {
					old.add(child);
				}
				HashMap<String, TermVodel> oldVars = new HashMap<String, TermVodel>();
				for (TermVodel child : old) {
					root.remove(child);
					collectVars(child, oldVars);
				}
				for (TermVodel var : oldVars.values()) {
					Env.deregister(var);
				}
				HashSet<TermVodel> vars = new HashSet<TermVodel>();
				for (TermVodel copy : snapshot.copies) {
					root.add(copy);
					copy.repairAfterPaste(StrategyVodel.this, vars);
				}
				for (ValueTermVodel value : getValueTerms()) {
					Object ref = value.getValue();
					if (ref instanceof TermVodel && oldVars.containsValue(ref)) {
						Vodel restored = Env.get(((TermVodel) ref).getName());
						value.setRawValue(restored instanceof TermVodel ? restored : null, null);
					}
				}
				for (TermVodel child : old) {
					if (child.isRendered()) {
						child.clearWidget();
					}
				}
				// a restored choice can be applied again, as when it was made (TermVodel.becomeOp)
				if (Env.getPage() instanceof StrackPage) {
					root.getChildren().visit(new VodelVisitor<TermVodel>(TermVodel.class) {
						@Override
						public boolean beginVisit(TermVodel term) {
							((StrackPage) Env.getPage()).hasChoice |= term.op instanceof IsChoice;
							return true;
						}
					});
				}
				root.normalize();
				setDirty(true);
				root.refresh(VodelRefreshEvent.RENDER);
				Log.config("Undid the last change of " + root.toHandle(), "vodel");
				return root;
			}
			return null;
		}

		private void collectVars(TermVodel term, final HashMap<String, TermVodel> accum) {
			if (!term.isLocal() && term.getName() != null) {
				accum.put(term.getName(), term);
			}
			term.getChildren().visit(new VodelVisitor<TermVodel>(TermVodel.class) {
				@Override
				public boolean beginVisit(TermVodel vodel) {
					if (!vodel.isLocal() && vodel.getName() != null) {
						accum.put(vodel.getName(), vodel);
					}
					return true;
				}
			});
		}
	}

	private static class Snapshot {
		final RootTermVodel root;
		final List<TermVodel> copies;

		Snapshot(RootTermVodel root, List<TermVodel> copies) {
			this.root = root;
			this.copies = copies;
		}
	}
}
