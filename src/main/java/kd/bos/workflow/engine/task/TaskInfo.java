package kd.bos.workflow.engine.task;

/**
 * A task as callers of the service see it.
 */
public interface TaskInfo {

	/**
	 * The task's id, the only thing this view declares.
	 */
	Long getId();
}
