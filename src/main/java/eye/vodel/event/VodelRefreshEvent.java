package eye.vodel.event;

import eye.util.event.AbstractEyeEvent;
import eye.util.event.HandlerRegistration;
import eye.vodel.Vodel;

import java.util.EventListener;

/**
 * Fired by a vodel when one of its properties changed, so its views can redraw. It is run (on the
 * rendering service's event thread) to deliver itself to the source vodel's refresh handlers.
 */
public class VodelRefreshEvent extends AbstractEyeEvent<VodelRefreshEvent.VodelRefreshHandler> implements Runnable {

	public interface VodelRefreshHandler extends EventListener {
		void onRefresh(VodelRefreshEvent e);
	}

	public interface HasVodelRefreshHandlers {
		HandlerRegistration addVodelRefreshHandler(VodelRefreshHandler handler);
	}

	public static final Class<VodelRefreshHandler> TYPE = VodelRefreshHandler.class;

	/** the property name used when new data arrived for a vodel */
	public static final String DATA = "data";

	/** the property name used when a vodel should be drawn again as a whole */
	public static final String RENDER = "render";

	public final String propName;
	public final Object value;
	public final Vodel vodel;

	public VodelRefreshEvent(String propName, Object value, Vodel source) {
		this.propName = propName;
		this.value = value;
		this.vodel = source;
	}

	@Override
	public void dispatch(VodelRefreshHandler handler) {
		handler.onRefresh(this);
	}

	@Override
	public Class<VodelRefreshHandler> getAssociatedType() {
		return TYPE;
	}

	public Vodel getVodel() {
		return vodel;
	}

	@Override
	public void run() {
		if (vodel.isLive()) {
			vodel.fireEvent(this);
		}
	}

	@Override
	public String toString() {
		return "refresh " + propName + " of " + vodel;
	}
}
