package kd.bos.workflow.engine.impl.util;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Task facts that need the process's history.
 */
public class TaskHelper {

	/**
	 * The group number of the task: the tasks a node creates in one pass share it, the node's
	 * activity instance.
	 */
	public static Long addGroupInfo(TaskEntity task, ExecutionEntity processInstance) {
		// Null without a process instance. Every task created while the instance points at one
		// activity instance shares this id.
		return processInstance == null ? null : processInstance.getCurrentActInstId();
	}

	/**
	 * Whether the node is entered again because a later node rejected back to it.
	 */
	public boolean isRejectTask(Long processInstanceId, Long activityInstanceId, String nodeId) {
		// Only the activity instance of that id counts, and only when it matches the node and was
		// entered by "reject".
		return ORM.create().count("wf_hiactinst", new QFilter[] { new QFilter("id", "=", activityInstanceId),
				new QFilter("activityid", "=", nodeId), new QFilter("entertype", "=", "reject") }) > 0;
	}
}
