/*
 * Finds history participant links in two steps: it collects the ids of the child tasks, then loads
 * the links whose task id is among them.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManagerImpl;

/**
 * The history participant links in t_wf_hiparticipant.
 */
public class HistoricIdentityLinkEntityManagerImpl extends EntityManagerImpl<HistoricIdentityLinkEntity>
		implements HistoricIdentityLinkEntityManager {

	public HistoricIdentityLinkEntityManagerImpl() {
		super("wf_hiparticipant", HistoricIdentityLinkEntityImpl::new);
	}

	/**
	 * The subtasks are looked up among the running and the history tasks.
	 */
	@Override
	public List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByParentTaskId(Long parentTaskId) {
		// One filter array serves both task queries, since both entities are queried by
		// parenttaskid.
		QFilter[] byParent = { new QFilter("parenttaskid", "=", parentTaskId) };
		// A set, so a task found in both the running and the history table appears only once in
		// the final in-filter.
		Set<Long> taskIds = new HashSet<>();
		for (String taskEntity : new String[] { "wf_task", "wf_hitaskinst" }) {
			for (DynamicObject task : ORM.create().query(taskEntity, "id", byParent)) {
				taskIds.add(task.getLong("id"));
			}
		}
		return findByQueryFilters(new QFilter[] { new QFilter("taskid", "in", taskIds) });
	}
}
