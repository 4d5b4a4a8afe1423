package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A delegation: the assignor's tasks also go to the trustee, for one node, one process, one bill
 * type or everything, while it is enabled and between its start and end dates.
 */
public interface DelegateSettingEntity extends Entity {

	Long getAssignorId();

	Long getTrusteeId();

	/**
	 * The condition a task must meet to be delegated; empty for every task.
	 */
	String getDelegateExpression();

	/**
	 * Whether the assignor still sees the delegated to-dos; null when not set.
	 */
	Boolean isReceiveTodoTask();
}
