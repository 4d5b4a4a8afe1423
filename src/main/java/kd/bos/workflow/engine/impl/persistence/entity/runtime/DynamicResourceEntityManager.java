package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Finds the dynamic resources of a process instance.
 */
public interface DynamicResourceEntityManager extends EntityManager<DynamicResourceEntity> {

	/**
	 * The resources of the process instance for the activity.
	 */
	List<DynamicResourceEntity> findByActivityId(Long processInstanceId, String activityId);
}
