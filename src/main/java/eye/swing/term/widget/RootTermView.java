package eye.swing.term.widget;

import eye.swing.EyeDock;
import eye.swing.term.AbstractRootOpJ;
import eye.swing.term.OpRendererService;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;

/**
 * The view of a root formula (buy rule, screen, variable...): it owns the container all its terms are laid out
 * in, and the dock showing it. Any change below it renders the whole root again.
 */
public class RootTermView extends TermView {
	private EyeDock dockFrame;

	public RootTermView(RootTermVodel vodel) {
		super(vodel);
	}

	public EyeDock getDockFrame() {
		return dockFrame;
	}

	public void setDockFrame(EyeDock dockFrame) {
		this.dockFrame = dockFrame;
	}

	@Override
	public void rerender() {
		vodel.checkDead();
		AbstractRootOpJ renderer = (AbstractRootOpJ) OpRendererService.get().getRenderer(vodel);
		TermContainer container = getContainer();
		container.clear();
		setContainer(container);
		var = null;
		op = null;
		value = null;
		// the terms below get new views: let go of the old ones
		for (TermVodel child : vodel.iter()) {
			child.clearWidget();
		}
		renderer.addChildren(this);
		endIndex = container.focusableWrappers.size();
		container.pack();
		checkStructure();
		TermNavigator.visit(container);
	}
}
