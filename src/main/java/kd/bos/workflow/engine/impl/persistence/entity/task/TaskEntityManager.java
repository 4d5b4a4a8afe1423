package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Creates, finds and stores the tasks.
 */
public interface TaskEntityManager extends EntityManager<TaskEntity> {
}
