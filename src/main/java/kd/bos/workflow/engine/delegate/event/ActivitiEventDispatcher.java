package kd.bos.workflow.engine.delegate.event;

/**
 * Hands engine events to the listeners registered for their type.
 */
public interface ActivitiEventDispatcher {

	/**
	 * The implementation in this package always answers true.
	 */
	boolean isEnabled();

	void dispatchEvent(ActivitiEvent event);
}
