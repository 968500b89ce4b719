package eye.swing;

import eye.swing.widget.EyePanel;
import eye.util.UserException;
import eye.vodel.Vodel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * An editor that takes the place of a display while the user edits the display's vodel (see S.setEditor).
 */
public abstract class AbstractViewEditor<V extends Vodel, D extends JComponent> extends EyePanel implements S.EyeInput {

	public V vodel;
	protected D display;
	/** set after an error was shown, so the next key hides it */
	protected boolean hideErrorOnNextKey;

	private Container host;
	private Object hostConstraints;

	public AbstractViewEditor(LayoutManager layout) {
		super(layout);
	}

	@Override
	public abstract D getDisplay();

	public abstract void setDisplay(D display);

	@Override
	public abstract void checkLeftClick(MouseEvent e);

	/** takes the place of the display and starts editing it */
	@SuppressWarnings("unchecked")
	public void beginEdit(JComponent newDisplay) {
		Container parent = newDisplay.getParent();
		if (parent != null) {
			LayoutManager layout = parent.getLayout();
			Object constraints = null;
			if (layout instanceof MigLayout) {
				constraints = ((MigLayout) layout).getComponentConstraints(newDisplay);
			} else if (layout instanceof BorderLayout) {
				constraints = ((BorderLayout) layout).getConstraints(newDisplay);
			}
			int index = indexOf(parent, newDisplay);
			parent.remove(newDisplay);
			if (getParent() != null) {
				getParent().remove(this);
			}
			parent.add(this, constraints, index);
			host = parent;
			hostConstraints = constraints;
			refresh(parent);
		}
		setDisplay((D) newDisplay);
		SwingUtilities.invokeLater(this::requestFocus);
	}

	/** puts the display back in its place */
	public void endEdit() {
		D old = display;
		if (host != null && getParent() == host && old != null) {
			int index = indexOf(host, this);
			host.remove(this);
			host.add(old, hostConstraints, index);
			refresh(host);
		}
		host = null;
		hostConstraints = null;
		display = null;
		clearWarning();
	}

	/** finishes the edit; false (with a message shown) when the input is not acceptable */
	public boolean callFinish() {
		try {
			doFinish();
			return true;
		} catch (UserException e) {
			reportKey(e.getMessage());
			return false;
		}
	}

	public boolean isChildComponent(Component c) {
		return c == this || (c != null && isAncestorOf(c));
	}

	/** shows an input error on the editor until the next key */
	public void reportKey(String message) {
		setBorder(BorderFactory.createLineBorder(Color.red));
		setToolTipText(message);
		hideErrorOnNextKey = true;
		if (message != null) {
			SwingRenderingService.get().report(new UserException(message, true));
		}
	}

	protected void clearWarning() {
		setBorder(Styles.noWarningBorder);
		setToolTipText(null);
	}

	/** the display is set: fill the input */
	protected void doBegin() {
	}

	/** store the input in the vodel */
	protected void doFinish() {
	}

	/** clicks in popups and in the tools dock leave the edit going */
	protected boolean ignoreLeftClick(Component source) {
		if (source == null || SwingUtilities.getAncestorOfClass(JPopupMenu.class, source) != null) {
			return true;
		}
		if (S.root != null && S.root.concierge != null && S.root.concierge.dock != null) {
			EyeDock tools = S.root.concierge.dock;
			return source == tools || tools.isAncestorOf(source);
		}
		return false;
	}

	private static int indexOf(Container parent, Component c) {
		for (int i = 0; i < parent.getComponentCount(); i++) {
			if (parent.getComponent(i) == c) {
				return i;
			}
		}
		return -1;
	}

	private static void refresh(Container c) {
		c.revalidate();
		c.repaint();
	}

}
