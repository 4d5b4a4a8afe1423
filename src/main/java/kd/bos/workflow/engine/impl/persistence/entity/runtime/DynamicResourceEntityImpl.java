/*
 * Exposes the run-time model of one activity instance as the "content" locale property of the
 * "wf_dynamicresource" entity, which is read only here.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * A dynamic resource, stored in t_wf_dynamicresource.
 */
public class DynamicResourceEntityImpl extends AbstractEntity implements DynamicResourceEntity {

	public DynamicResourceEntityImpl() {
		super("wf_dynamicresource");
	}

	@Override
	public ILocaleString getContent() {
		return getLocaleString("content");
	}
}
