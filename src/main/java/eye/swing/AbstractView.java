/*
 * Base Swing panel that holds one vodel and builds its Swing content in the subclass's display(),
 * which init calls after storing the vodel. Child vodels are turned into components through the
 * shared SwingRenderingService, reusing a widget a child already has where the ensure methods are
 * used. clear() removes the view from its parent, drops the vodel and all children, and asks the
 * service to kill the widget, while mothBall() only removes it from its parent. Members that read
 * vodel, such as getCatName and renderChild(int), need init to have run first.
 */
package eye.swing;

import eye.service.ServiceEnv;
import eye.swing.widget.EyePanel;
import eye.util.ExceptionUtil;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.Vodel;
import eye.vodel.page.Env;

import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public abstract class AbstractView<M extends Vodel> extends EyePanel {

	public M vodel;
	protected EyeDock dock;

	public AbstractView() {
		// A null background makes Swing paint this panel with its parent's background colour.
		setBackground(null);
	}

	public static JLabel createLoadingLabel() {
		return new JLabel(ImageUtil.getIcon("loading.gif"));
	}

	public static SwingRenderingService getService() {
		return SwingRenderingService.get();
	}

	protected static JComponent renderChild(Vodel vodel) {
		return getService().renderVodel(vodel);
	}

	/** Override to clean up more of your variables */
	public void clear() {
		// The assertion only checks that clear runs on the event dispatch thread when assertions
		// are enabled.
		assert SwingUtilities.isEventDispatchThread();
		JComponent parent = (JComponent) this.getParent();
		if (parent != null)
			parent.remove(this);
		vodel = null;
		removeAll();
		try {
			this.finalize();
		} catch (Throwable e) {
			throw ExceptionUtil.wrap(e);
		}
		// The service is told to kill the widget only after the view has been detached and
		// emptied.
		SwingRenderingService.get().killWidget(this);

	}

	public abstract void display();

	public EyeDock getDock() {
		return dock;
	}

	public M getVodel() {
		return vodel;
	}

	public void init(M vodel) {
		this.vodel = vodel;
		display();
	}

	/**
	 * Unlike clear, this keeps the vodel and the child components, so the view can be added to a
	 * parent again.
	 */
	public void mothBall() {
		if (getParent() != null)
			getParent().remove(this);
	}

	@Override
	public void report(String x) {
		ServiceEnv.report(x);
	}

	public void setDock(EyeDock dock) {
		this.dock = dock;
	}

	@Override
	public String toString() {
		return vodel + "(" + getClass().getSimpleName() + ")";
	}

	protected void config(Callable<String> message) {
		Log.config(message, getCatName());
	}

	/**
	 * Reuses the child's existing widget and renders only when it has none; the cast assumes any
	 * stored widget is a JComponent.
	 */
	protected JComponent ensureChild(Vodel child) {
		if (child.getWidget() != null) {
			return (JComponent) child.getWidget();
		}
		return getService().renderVodel(child);
	}

	protected JComponent ensureWidget(Vodel child) {
		if (child.getWidget() != null) {
			return (JComponent) child.getWidget();
		}
		return renderChild(child);
	}

	/**
	 * Used as the log category by config; it throws NullPointerException before init or after
	 * clear, when vodel is null.
	 */
	protected String getCatName() {
		return vodel.getType();
	}

	@SuppressWarnings("unchecked")
	protected <P extends PageView> P getPageView() {
		return (P) S.root;
	}

	/**
	 * Goes through the Env's rendering service, not getService(), and wraps any failure, including
	 * a failed cast, in a RuntimeException naming the vodel.
	 */
	protected JComponent render(Vodel vodel) {
		try {
			assert vodel != null : "Why are we rendering a null vodel?";
			SwingRenderingService service = (SwingRenderingService) Env.getRenderingService();
			return service.renderVodel(vodel);
		} catch (Throwable e) {
			throw new RuntimeException("Error rendering " + vodel, e);
		}
	}

	protected JComponent renderChild(int i) {
		return getService().renderVodel(vodel.getChild(i));
	}

	/**
	 * Looks the child up by name through Env.require; the assertion, when enabled, checks that its
	 * parent is this view's vodel.
	 */
	protected JComponent renderChild(String name) {
		Vodel childVodel = Env.require(name);
		assert childVodel.getParent() == vodel : vodel + " should be a child of " + vodel;
		return getService().renderVodel(childVodel);
	}

}
