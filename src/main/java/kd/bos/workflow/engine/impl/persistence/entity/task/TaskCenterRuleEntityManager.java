package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Finds the task centre rules of users.
 */
public interface TaskCenterRuleEntityManager extends EntityManager<TaskCenterRuleEntity> {

	/**
	 * Every rule of the user, enabled or disabled.
	 */
	List<TaskCenterRuleEntity> getTaskCenterRulesByUserId(Long userId);
}
