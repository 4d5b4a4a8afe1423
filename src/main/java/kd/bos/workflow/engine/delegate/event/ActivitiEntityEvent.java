package kd.bos.workflow.engine.delegate.event;

/**
 * An engine event about one entity.
 */
public interface ActivitiEntityEvent extends ActivitiEvent {

	/**
	 * The entity as given to ActivitiEventBuilder.createEntityEvent.
	 */
	Object getEntity();
}
