package eye.util.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps the handlers of one source by handler type, and fires events to them. */
public class HandlerManager {
	private final Object source;
	private Map<Class<?>, List<Object>> handlers = new HashMap<Class<?>, List<Object>>();

	public HandlerManager(Object source) {
		this.source = source;
	}

	public synchronized <H> HandlerRegistration addHandler(final Class<H> type, final H handler) {
		assert handler != null : "Cannot add a null handler to " + source;
		if (handlers == null) {
			throw new IllegalStateException("Cannot add a handler to killed " + source);
		}
		handlers.computeIfAbsent(type, t -> new ArrayList<Object>()).add(handler);
		return () -> removeHandler(type, handler);
	}

	/** Gives the event to each handler of its type (those present when firing starts) */
	@SuppressWarnings("unchecked")
	public <H> void fireEvent(AbstractEyeEvent<H> event) {
		List<Object> targets;
		synchronized (this) {
			if (handlers == null) {
				return;
			}
			List<Object> list = handlers.get(event.getAssociatedType());
			if (list == null || list.isEmpty()) {
				return;
			}
			targets = new ArrayList<Object>(list);
		}
		event.setSource(source);
		for (Object handler : targets) {
			event.dispatch((H) handler);
		}
	}

	public synchronized int getHandlerCount(Class<?> type) {
		if (handlers == null) {
			return 0;
		}
		List<Object> list = handlers.get(type);
		return list == null ? 0 : list.size();
	}

	/** Drops all handlers; afterwards events are ignored */
	public synchronized void kill() {
		handlers = null;
	}

	public synchronized <H> void removeHandler(Class<H> type, H handler) {
		if (handlers == null) {
			return;
		}
		List<Object> list = handlers.get(type);
		if (list != null) {
			list.remove(handler);
		}
	}
}
