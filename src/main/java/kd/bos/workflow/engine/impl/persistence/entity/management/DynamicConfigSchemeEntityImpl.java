/*
 * Only binds a new entity to wf_processdynamicconfig; every value is read from the dynamic object
 * directly.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * A dynamic configuration scheme, stored in t_wf_processdynamicconfig.
 */
public class DynamicConfigSchemeEntityImpl extends AbstractEntity implements DynamicConfigSchemeEntity {

	public DynamicConfigSchemeEntityImpl() {
		super("wf_processdynamicconfig");
	}
}
