package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * A path of a running process instance. The root execution is the process instance itself (its id
 * is the process instance id); a bill execution carries one bill of a multi-bill process.
 */
public interface ExecutionEntity extends DelegateExecution, Entity {

	/**
	 * Null when no parent id is stored, or when the stored id is 0.
	 */
	ExecutionEntity getParent();

	/**
	 * The root execution; this one when it is the root.
	 */
	ExecutionEntity getProcessInstance();

	String getActivityId();

	String getEntityNumber();

	String getBillNo();

	Long getStartUserId();

	ILocaleString getStarUserNameFormat();

	Long getMainOrgId();

	String getProcessType();

	boolean isBillExecution();

	/**
	 * The task being built or handled on this execution.
	 */
	TaskEntity getCurrentTask();

	/**
	 * Only the stored id; unlike getCurrentTask, it never loads the task.
	 */
	Long getCurrentTaskId();

	/**
	 * Sets the current task (and its id) without storing the execution.
	 */
	void setCurrentTaskOnly(TaskEntity task);

	/**
	 * Kept in memory only and never stored. getVariable finds it before any stored variable.
	 */
	void setTransientVariable(String variableName, Object value);
}
