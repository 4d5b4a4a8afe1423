/*
 * Queries "wf_taskcenterrule" rows and builds each as a TaskCenterRuleEntityImpl.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManagerImpl;

/**
 * The task centre rules in t_wf_taskcenterrule.
 */
public class TaskCenterRuleEntityManagerImpl extends EntityManagerImpl<TaskCenterRuleEntity>
		implements TaskCenterRuleEntityManager {

	public TaskCenterRuleEntityManagerImpl() {
		super("wf_taskcenterrule", TaskCenterRuleEntityImpl::new);
	}

	@Override
	public List<TaskCenterRuleEntity> getTaskCenterRulesByUserId(Long userId) {
		// Does not filter on getActivitstate, so disabled rules are returned along with enabled
		// ones, ordered by "id".
		return findByQueryFilters(new QFilter[] { new QFilter("userid", "=", userId) }, "id");
	}
}
