package eye.swing;

import eye.swing.common.HtmlEditor;
import eye.swing.common.HtmlPopupEditor;
import eye.util.DataEntryException;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.page.Env;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;

import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.event.MenuKeyEvent;
import javax.swing.event.MenuKeyListener;

/**
 * Inline editor for a vodel display. Can show the display's context menu itself.
 */
public abstract class ViewEditor<GVodel extends Vodel, Input extends JComponent, GDisplay extends JComponent & VodelDisplay>
		extends AbstractViewEditor<GVodel, GDisplay> implements S.EyeInput, FocusListener {
	public Input input;

	public boolean showContextMenu;
	protected Listener listener = new Listener();

	public ViewEditor(LayoutManager layout) {
		super(layout);
		clearWarning();
		// particularly for textfields, force everything to be really visible
		setBackground(null);
		setOpaque(false);
	}

	@Override
	public void checkLeftClick(MouseEvent e) {
		Component source = e.getComponent();
		// this is the input component that should already be focused if mousing around
		boolean childIsClicked = isChildComponent(source);

		if (childIsClicked) {
			Component fo = FocusManager.getCurrentManager().getFocusOwner();
			if (fo != input) {
				// this editor has already switched control to another editor - rare timing issue
				// (or perhaps the window isn't even focused)
				if (this instanceof HtmlEditor || this instanceof HtmlPopupEditor) {
					// nothing to do here...
				} else {
					input.requestFocus();
				}
			}
			return;
		}

		// NOTE: the renderer might be properly laid out, or might simply by
		// behind the highlighted renderer (if using a JXLayer)
		// for robustness, we check combinations of all possibilities
		String cname = source.getClass().toString();
		boolean renderCaptureActive = cname.contains("Editor$") || source instanceof VodelDisplay;
		// a label attached to a label display counts as the display

		boolean labelCase = source instanceof JLabel
				&& (((JLabel) source).getLabelFor() instanceof JLabelDisplay);

		if (renderCaptureActive || labelCase) {
			return;
		}
		if (ignoreLeftClick(source) || e.isConsumed()) {
			return;
		}

		Log.config("Switched focus to null due to mouse click:" + source, "focus");
		// clear if not something we will accept our focus
		S.setEditor(null);
	}

	@Override
	public void focusGained(FocusEvent e) {
		// if we're here, focusing the input worked - allow future focus changes
		new LazyAction() {
			@Override
			public void run() {
				S.setAllowFocus(true);
			}
		};
	}

	@Override
	public void focusLost(FocusEvent e) {
	}

	@Override
	public GDisplay getDisplay() {
		return display;
	}

	@Override
	public void requestFocus() {
		input.requestFocus();
	}

	@Override
	public void setDisplay(final GDisplay view) {
		if (Log.isConfig("focus")) {
			Log.config("Edit Display" + view + " using " + getClass().getSimpleName(), "focus");
		}
		assert view != null;
		assert view != null;
		vodel = (GVodel) view.getVodel();

		clearWarning();

		this.display = view;
		doBegin();
		if (showContextMenu) {
			showContextMenu = false;
			new LazyAction() {
				@Override
				public void run() {
					ViewEditor.this.showContextMenu();
				}
			};
		}
	}

	@SuppressWarnings("unchecked")
	public void setInput(Input newInput) {
		if (input != null) {
			remove(input);
		}
		if (newInput.getParent() == null) {
			add(newInput);
		}
		clearWarning();
		input = newInput;

		// TAB should cause focus change, not completion
		input.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);

		setInputEvents(newInput);
	}

	public void setInputEvents(JComponent newInput) {
		newInput.addMouseListener(listener);
		newInput.addKeyListener(listener);
		newInput.addFocusListener(this);
	}

	public void showContextMenu() {
		if (display != null && isShowing()) {
			JPopupMenu menu = ((VodelDisplay) display).createContextMenu();
			if (menu == null) {
				return;
			}
			menu.show(getParent(), getX(), getY() + getHeight());
			menu.addMenuKeyListener(new MenuKeyListener() {
				@Override
				public void menuKeyPressed(MenuKeyEvent e) {
					listener.keyPressed(e);
				}

				@Override
				public void menuKeyReleased(MenuKeyEvent e) {
					listener.keyReleased(e);
				}

				@Override
				public void menuKeyTyped(MenuKeyEvent e) {
					listener.keyTyped(e);
				}
			});
			input.requestFocus();
		}
	}

	@Override
	public String toString() {
		if (vodel != null && vodel.getName() != null) {
			return vodel.getName() + " editor";
		}
		return getClass().getSimpleName();
	}

	protected void clearWarning() {
		setBorder(Styles.noWarningBorder);
	}

	protected void doKeyPressed(KeyEvent e) {
	}

	protected void doKeyReleased(KeyEvent e) {
	};

	protected void doKeyTyped(KeyEvent e) {
	}

	private class Listener implements KeyListener, MouseListener {
		@Override
		public final void keyPressed(KeyEvent e) {
			if (e.isConsumed()) {
				return;
			}
			if (hideErrorOnNextKey) {
				clearWarning();
				hideErrorOnNextKey = false;
			}
			try {
				if (isShowing() && display != null) {
					doKeyPressed(e);
				}
			} catch (DataEntryException ex) {
				reportKey(ex.getMessage());
			} catch (Throwable t) {
				Env.getRenderingService().report(t);
			}
		};

		@Override
		public void keyReleased(KeyEvent e) {
			try {
				doKeyReleased(e);
			} catch (DataEntryException ex) {
				reportKey(ex.getMessage());
			} catch (Throwable t) {
				SwingRenderingService.get().report(t);
			}
		}

		@Override
		public final void keyTyped(KeyEvent e) {
			try {
				doKeyTyped(e);
			} catch (DataEntryException ex) {
				reportKey(ex.getMessage());
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {
		}

		@Override
		public void mouseEntered(MouseEvent e) {
		}

		@Override
		public void mouseExited(MouseEvent e) {
		}

		@Override
		public void mousePressed(MouseEvent e) {
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (display != null) {
				e.consume();
				showContextMenu();
			}
		}
	}
}
