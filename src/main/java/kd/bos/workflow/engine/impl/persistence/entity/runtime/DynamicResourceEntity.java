package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A model changed at run time for one activity instance (e.g. by adding a signer).
 */
public interface DynamicResourceEntity extends Entity {

	/**
	 * The changed BPMN model as JSON, one per language.
	 */
	ILocaleString getContent();
}
