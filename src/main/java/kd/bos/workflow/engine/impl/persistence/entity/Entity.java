package kd.bos.workflow.engine.impl.persistence.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An engine entity: a wrapper around one dynamic object.
 */
public interface Entity {

	Long getId();

	void setId(Long id);

	/**
	 * The object that is inserted, updated and queried for this entity.
	 */
	DynamicObject getDynamicObject();
}
