package kd.bos.workflow.engine.impl.persistence.entity.task;

/**
 * One operation of a task centre rule, e.g. "Transfer", with its parameters.
 */
public interface TaskCenterOperationMetaEntity {

	/**
	 * The name of the operation, e.g. "Transfer". The parameters JSON lists its values under this
	 * same key.
	 */
	String getOperationkey();

	/**
	 * The parameters as JSON, e.g. {"Transfer":[{"value":"1001"}]}.
	 */
	String getOperateparams();
}
