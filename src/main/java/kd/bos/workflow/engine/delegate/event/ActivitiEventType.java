package kd.bos.workflow.engine.delegate.event;

/**
 * The kinds of engine events.
 */
public enum ActivitiEventType {

	/**
	 * Listeners register per constant; dispatch matches the type exactly.
	 */
	TASK_CREATED, TASK_ASSIGN, TASK_COMPLETED, PROCESS_STARTED, PROCESS_COMPLETED
}
