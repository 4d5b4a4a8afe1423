/*
 * Task storage built on the generic entity manager, set up only through its constructor.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManagerImpl;

/**
 * The tasks in t_wf_task.
 */
public class TaskEntityManagerImpl extends EntityManagerImpl<TaskEntity> implements TaskEntityManager {

	public TaskEntityManagerImpl() {
		// wf_task names the stored entity; TaskEntityImpl::new creates each task object.
		super("wf_task", TaskEntityImpl::new);
	}
}
