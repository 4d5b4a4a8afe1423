package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A user's task centre rule: operations applied to the user's tasks that meet its condition.
 */
public interface TaskCenterRuleEntity extends Entity {

	/**
	 * "enable" or "disable".
	 */
	String getActivitstate();

	/**
	 * The condition a task must meet for the operations to apply.
	 */
	String getExpression();

	/**
	 * Parsed again on every call.
	 */
	List<TaskCenterOperationMetaEntity> getOperationMetas();
}
