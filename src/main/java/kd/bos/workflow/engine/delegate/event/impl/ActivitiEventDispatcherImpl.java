package kd.bos.workflow.engine.delegate.event.impl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * Keeps listeners per event type and calls them, in the order they were added, for each event of
 * that type. A listener's exception reaches the dispatcher's caller.
 */
public class ActivitiEventDispatcherImpl implements ActivitiEventDispatcher {

	/**
	 * Both collections are concurrent, so listeners may be added while an event is dispatched; a
	 * running dispatch keeps iterating over the list as it was.
	 */
	private final Map<ActivitiEventType, List<Consumer<ActivitiEvent>>> listeners = new ConcurrentHashMap<>();

	public void addEventListener(ActivitiEventType type, Consumer<ActivitiEvent> listener) {
		listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(listener);
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public void dispatchEvent(ActivitiEvent event) {
		List<Consumer<ActivitiEvent>> typeListeners = listeners.get(event.getType());
		// Null when no listener was ever added for this type.
		if (typeListeners != null) {
			for (Consumer<ActivitiEvent> listener : typeListeners) {
				listener.accept(event);
			}
		}
	}
}
