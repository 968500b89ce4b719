package eye.swing.term.widget;

import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.ViewAction;
import eye.swing.ViewEditor;
import eye.swing.VodelDisplay;
import eye.util.swing.SwingUtil;
import eye.vodel.Vodel;

import java.awt.Cursor;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;

/**
 * A clickable part of a term (its value, operator or name). Clicking or focusing it starts its editor; the right
 * button shows the term's actions; dragging it moves the term.
 */
public abstract class TermButton extends JLabel implements VodelDisplay {
	public final TermView view;
	private ViewEditor editor;

	public TermButton(TermView view, String text) {
		super(text);
		this.view = view;
		setFocusable(true);
		setBorder(new EmptyBorder(1, 3, 1, 3));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setTransferHandler(new TermTransferHandler(this, view.vodel));
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				getTransferHandler().exportAsDrag(TermButton.this, e, TransferHandler.MOVE);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				if (SwingUtil.isRightMouseButton(e)) {
					showContextMenu();
				}
			}

			/** on click, not press: a press that moves drags the term (the editor would take the button's place) */
			@Override
			public void mouseClicked(MouseEvent e) {
				if (!SwingUtil.isRightMouseButton(e)) {
					edit();
				}
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				if (!e.isTemporary() && S.isAllowFocus()) {
					edit();
				}
			}
		});
	}

	/** the term's actions, on a right click of the button; its editor offers none (it would show them unasked) */
	public JPopupMenu createActionMenu() {
		List<ViewAction> actions = new ArrayList<>();
		view.addWidgetActions(actions, this);
		if (actions.isEmpty()) {
			return null;
		}
		JPopupMenu menu = new JPopupMenu();
		for (ViewAction action : actions) {
			menu.add(action);
			if (action.hasSep()) {
				menu.addSeparator();
			}
		}
		return menu;
	}

	/** starts editing the term, unless it is read only */
	public void edit() {
		if (view.vodel != null && view.vodel.isLive() && !view.vodel.isReadOnly()) {
			S.setEditor(this);
		}
	}

	@Override
	public ViewEditor getEditor() {
		if (editor == null) {
			editor = createEditor();
		}
		return editor;
	}

	/** the dock showing this button, or null */
	public EyeDock getEyeDock() {
		return EyeDock.getDockFor(this);
	}

	@Override
	public Vodel getVodel() {
		return view.vodel;
	}

	public void showContextMenu() {
		JPopupMenu menu = createActionMenu();
		if (menu != null) {
			menu.show(this, 0, getHeight());
		}
	}

	protected abstract ViewEditor createEditor();
}
