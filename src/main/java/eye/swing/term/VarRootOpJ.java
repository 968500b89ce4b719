package eye.swing.term;

import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.term.widget.TermView;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;

import javax.swing.JComponent;

/**
 * A variable torn off into a root of its own, shown in its own tab titled with the variable's name.
 */
public class VarRootOpJ extends AbstractRootOpJ {

	/** titles the tab of a variable root with the variable's label */
	public static void updateTabLabel(RootTermVodel root, EyeDock dock) {
		if (dock == null || root.getChildCount() == 0) {
			return;
		}
		TermVodel var = root.getChild(0);
		String name = var.getName() == null ? root.getLabel() : TermVodel.getLabel(var.getName());
		dock.setTitle(name);
		dock.setTabTitle(name);
	}

	@Override
	public void addChildren(TermView view) {
		RootTermVodel root = (RootTermVodel) view.vodel;
		for (TermVodel child : root.iter()) {
			renderChild(child, view);
		}
		super.addChildren(view);
	}

	@Override
	protected EyeDock createFrame(RootTermVodel child, JComponent pane) {
		String key = child.getName();
		EyeDock dock = (EyeDock) S.docker.mgr.getFrame(key);
		if (dock == null) {
			dock = S.docker.north(key, "var.png");
		}
		dock.setContentPane(pane);
		updateTabLabel(child, dock);
		return dock;
	}
}
