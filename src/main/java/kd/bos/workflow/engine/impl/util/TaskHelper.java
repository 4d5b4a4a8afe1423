package kd.bos.workflow.engine.impl.util;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Task facts that need the process's history.
 */
public class TaskHelper {

	/**
	 * The group number of the task: the tasks a node creates in one pass share it.
	 */
	public static Long addGroupInfo(TaskEntity task, ExecutionEntity processInstance) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Whether the node is entered again because a later node rejected back to it.
	 */
	public boolean isRejectTask(Long processInstanceId, Long activityInstanceId, String nodeId) {
		throw new UnsupportedOperationException("not written yet");
	}
}
