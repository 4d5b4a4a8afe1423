/*
 * Wraps a wf_resource object and returns its data property as a string, read through getString.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * A model resource, stored in t_wf_resource.
 */
public class ResourceEntityImpl extends AbstractEntity implements ResourceEntity {

	public ResourceEntityImpl() {
		super("wf_resource");
	}

	@Override
	public String getData() {
		return getString("data");
	}
}
