package eye.swing.term;

import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.SwingRenderer;
import eye.swing.pick.PickFilterView;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;

import javax.swing.JComponent;

/**
 * Chooses the renderer of a term: buy and sell roots have a "what" field ({@link RootOpJ}), variable roots a tab
 * of their own ({@link VarRootOpJ}), other roots the page's editor dock; other terms the plain {@link OpRenderer}.
 */
public class OpRendererService {
	private static final OpRendererService INSTANCE = new OpRendererService();

	private final OpRenderer plain = new OpRenderer();
	private final RootOpJ buyOrSell = new RootOpJ();
	private final VarRootOpJ var = new VarRootOpJ();
	private final DockRootOpJ docked = new DockRootOpJ();

	public static OpRendererService get() {
		return INSTANCE;
	}

	public SwingRenderer getRenderer(TermVodel term) {
		if (!(term instanceof RootTermVodel)) {
			return plain;
		}
		if (term.op == Ops.BUY_ROOT || term.op == Ops.SELL_ROOT) {
			return buyOrSell;
		}
		if (term.isVarRoot()) {
			return var;
		}
		return docked;
	}

	/**
	 * A root shown in the page's editor dock (the screen of a screener), or in a dock of its own; the
	 * explanation (cuz) and clipboard roots are not shown as formulas.
	 */
	public static class DockRootOpJ extends AbstractRootOpJ {

		@Override
		public void addChildren(eye.swing.term.widget.TermView view) {
			RootTermVodel root = (RootTermVodel) view.vodel;
			for (TermVodel child : root.iter()) {
				renderChild(child, view);
			}
			super.addChildren(view);
		}

		@Override
		protected EyeDock createFrame(RootTermVodel child, JComponent pane) {
			if (child.op == Ops.CUZ_ROOT || child.op == Ops.CLIPBOARD_ROOT) {
				// the explanation is shown by the cuz view, the clipboard is not shown
				return null;
			}
			EyeDock dock;
			if (child.op == Ops.FILTER_ROOT && S.root instanceof PickFilterView
					&& ((PickFilterView) S.root).editorDock != null) {
				dock = ((PickFilterView) S.root).editorDock;
			} else {
				dock = (EyeDock) S.docker.mgr.getFrame(child.getLabel());
				if (dock == null) {
					dock = S.docker.north(child.getLabel(), "pickFilter.png");
				}
			}
			dock.setContentPane(pane);
			return dock;
		}
	}
}
