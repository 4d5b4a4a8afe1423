package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A stored variable of a process instance, or of one task when it has a task id.
 */
public interface VariableInstanceEntity extends Entity {

	String getName();

	void setName(String name);

	void setProcessInstanceId(Long processInstanceId);

	void setExecutionId(Long executionId);

	/**
	 * Leave null for a process variable; set it for a variable of one task.
	 */
	void setTaskId(Long taskId);

	/**
	 * The value, read back as the type it was stored with.
	 */
	Object getValue();

	void setValue(Object value);
}
