package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Finds and stores the executions.
 */
public interface ExecutionEntityManager extends EntityManager<ExecutionEntity> {

	/**
	 * Every execution of the process instance but the root.
	 */
	List<ExecutionEntity> findChildExecutionsByProcessInstanceId(Long processInstanceId);
}
