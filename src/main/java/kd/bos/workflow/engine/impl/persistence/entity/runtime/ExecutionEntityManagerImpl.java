/*
 * Queries "wf_execution" rows and builds each as an ExecutionEntityImpl.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManagerImpl;

/**
 * The executions in t_wf_execution.
 */
public class ExecutionEntityManagerImpl extends EntityManagerImpl<ExecutionEntity> implements ExecutionEntityManager {

	public ExecutionEntityManagerImpl() {
		super("wf_execution", ExecutionEntityImpl::new);
	}

	@Override
	public List<ExecutionEntity> findChildExecutionsByProcessInstanceId(Long processInstanceId) {
		// Leaves out the root, whose id equals the process instance id, and orders by "id". For
		// example, instance 100 with executions 100, 101 and 102 yields 101, 102.
		return findByQueryFilters(new QFilter[] { new QFilter("processinstanceid", "=", processInstanceId),
				new QFilter("id", "!=", processInstanceId) }, "id");
	}
}
