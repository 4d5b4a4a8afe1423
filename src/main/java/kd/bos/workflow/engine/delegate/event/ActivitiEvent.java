package kd.bos.workflow.engine.delegate.event;

/**
 * An engine event.
 */
public interface ActivitiEvent {

	/**
	 * The dispatcher picks the listeners to call by this type.
	 */
	ActivitiEventType getType();
}
