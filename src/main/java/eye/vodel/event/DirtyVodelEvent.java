package eye.vodel.event;

import eye.util.event.AbstractEyeEvent;
import eye.util.event.HandlerRegistration;
import eye.vodel.page.PageVodel;

import java.util.EventListener;

/**
 * Fired by a page when it became dirty (unsaved changes) or clean again.
 */
public class DirtyVodelEvent extends AbstractEyeEvent<DirtyVodelEvent.DirtyVodelHandler> {

	public interface DirtyVodelHandler extends EventListener {
		void onClean(DirtyVodelEvent e);

		void onDirty(DirtyVodelEvent e);
	}

	public interface HasDirtyVodelHandlers {
		HandlerRegistration addDirtyVodelHandler(DirtyVodelHandler handler);
	}

	public static final Class<DirtyVodelHandler> TYPE = DirtyVodelHandler.class;

	private boolean dirty;

	private PageVodel page;

	@Override
	public void dispatch(DirtyVodelHandler handler) {
		if (dirty) {
			handler.onDirty(this);
		} else {
			handler.onClean(this);
		}
	}

	/** Sends this event to the page's handlers, telling them the page's current dirty state. */
	public void fireOn(PageVodel page) {
		this.page = page;
		this.dirty = page.isDirty();
		page.fireEvent(this);
	}

	@Override
	public Class<DirtyVodelHandler> getAssociatedType() {
		return TYPE;
	}

	public PageVodel getPage() {
		return page;
	}

	public boolean isDirty() {
		return dirty;
	}
}
