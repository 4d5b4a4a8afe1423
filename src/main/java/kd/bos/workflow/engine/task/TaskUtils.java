package kd.bos.workflow.engine.task;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Task helpers shared by the engine's commands.
 */
public class TaskUtils {

	private TaskUtils() {
	}

	/**
	 * Records that a task-centre rule of the given type (e.g. "delegate") put the task to the user.
	 */
	public static void insertRuleTaskRelationByTaskIdAndType(CommandContext commandContext, Long taskId,
			Long userId, String type) {
		throw new UnsupportedOperationException("not written yet");
	}
}
