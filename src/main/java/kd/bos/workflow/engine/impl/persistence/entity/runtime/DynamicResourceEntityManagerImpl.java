/*
 * Queries "wf_dynamicresource" rows and builds each result through DynamicResourceEntityImpl::new.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManagerImpl;

/**
 * The dynamic resources in t_wf_dynamicresource.
 */
public class DynamicResourceEntityManagerImpl extends EntityManagerImpl<DynamicResourceEntity>
		implements DynamicResourceEntityManager {

	public DynamicResourceEntityManagerImpl() {
		super("wf_dynamicresource", DynamicResourceEntityImpl::new);
	}

	@Override
	public List<DynamicResourceEntity> findByActivityId(Long processInstanceId, String activityId) {
		// Both filters must match, so a row of another process instance with the same activity id
		// is left out. No order is passed, unlike the other finders.
		return findByQueryFilters(new QFilter[] { new QFilter("processinstanceid", "=", processInstanceId),
				new QFilter("activityid", "=", activityId) });
	}
}
