package kd.bos.workflow.engine.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Task helpers shared by the engine's commands.
 */
public class TaskUtils {

	private TaskUtils() {
	}

	/**
	 * Records that a rule of the given type (e.g. "delegate") put the task to the user.
	 */
	public static void insertRuleTaskRelationByTaskIdAndType(CommandContext commandContext, Long taskId,
			Long userId, String type) {
		// The same record with no rule id, for types not tied to one rule.
		insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, userId, type, null);
	}

	/**
	 * Records that the task-centre rule or folder of the given id put the task to the user.
	 */
	public static void insertRuleTaskRelationByTaskIdAndType(CommandContext commandContext, Long taskId,
			Long userId, String type, Long ruleId) {
		// Each call inserts one row; calling twice with the same values makes two rows.
		DynamicObject relation = ORM.create().newDynamicObject("wf_ruletaskrelation");
		relation.set("taskid", taskId);
		relation.set("userid", userId);
		relation.set("type", type);
		relation.set("ruleid", ruleId);
		ORM.create().insert(relation);
	}
}
